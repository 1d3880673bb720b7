package com.brivanix.kuaiya.interfaces;

/**
 * The standard player's event callback (the role of the player library's StandardVideoAllCallBack):
 * the same 21 events as Logger2, taken by StandardGSYVideoPlayer.setStandardVideoAllCallBack.
 */
public interface Logger extends Logger2 {
}
