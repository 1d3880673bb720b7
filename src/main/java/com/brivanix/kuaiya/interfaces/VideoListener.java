package com.brivanix.kuaiya.interfaces;

/**
 * Receives playback events. Every method must be implemented, because there are no defaults.
 */
public interface VideoListener {
    void onStart();
    void onPause();
    void onSize(int width, int height);
    void onBufferUpdate(int percent, int delay);
    void onSeek(int progress);
    void onFullScreen(boolean fullScreen);
    void onComplete();
    void onStop();
    void onRelease();
    void onNext();
    void onPrevious();
    void onLoading(boolean loading);

    void onReset();

}
