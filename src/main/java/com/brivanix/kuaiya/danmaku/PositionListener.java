package com.brivanix.kuaiya.danmaku;

/**
 * Receives the player's actions; 1 is the share button.
 */
public interface PositionListener {
    void onAction(int action);
}
