/*
 * Receives MediaManager callbacks on the main thread: sequence end and periodic position.
 */
package com.brivanix.kuaiya.clip.player;

public interface PlaybackListener {

    void onAllCompleted();

    void onProgress(long position);
}
