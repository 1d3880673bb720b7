package com.brivanix.kuaiya.danmaku;

/**
 * Positions arrive as int, unlike the long taken by seekTo.
 */
public interface PositionListener {
    void onPositionChanged(int position);
}
