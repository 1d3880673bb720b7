package com.brivanix.kuaiya.interfaces;

/**
 * Receives the media events of the player manager (AppContextHolder) on the main thread: the
 * player view bound to it implements this. Every method must be implemented, because there are no
 * defaults.
 */
public interface VideoListener {
    void onPrepared(boolean actionBar);

    void onAutoCompletion();

    /** The view loses the manager (another view took it, or playback was released). */
    void onCompletion();

    void onBufferingUpdate(int percent);

    void onSeekComplete();

    void onErrorEvent(int what, int extra);

    /** 701/702: buffering start/end. */
    void onInfoEvent(int what, int extra);

    void onVideoPause();

    void onVideoResume();
}
