package com.brivanix.kuaiya.badge;

/**
 * Told, on the main thread, when a badge count changes.
 */
public interface BadgeListener {
    void onBadgeChanged(BadgeInfo info);
}
