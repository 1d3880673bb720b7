/*
 * Lets only one seek on the shared player run until resume is called, keeping just the latest
 * later request; getProgress reports that waiting target instead of the player's position.
 */
package com.brivanix.kuaiya.ui.activity.recordtool;

import android.app.Activity;

import com.brivanix.kuaiya.AppContextHolder;

public class VideoProgressTracker {
    private int pendingProgress = -1;
    private boolean readyToSeek = true;
    private Activity activity;

    public VideoProgressTracker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Example: seekTo(1000) seeks at once; seekTo(2000) then seekTo(3000) before resume leave only
     * 3000 pending, and resume then seeks to 3000.
     */
    public synchronized void seekTo(long progress) {
        if (readyToSeek) {
            pendingProgress = -1;
            readyToSeek = false;
            AppContextHolder.getPlayer(activity).seekTo(progress);
        } else {
            pendingProgress = (int) progress;
        }
    }

    public synchronized void resume() {
        readyToSeek = true;
        if (pendingProgress >= 0) {
            seekTo(pendingProgress);
        }
    }

    public synchronized int getProgress() {
        return pendingProgress >= 0 ? pendingProgress : (int) AppContextHolder.getPlayer(activity).getCurrentPosition();
    }
}
