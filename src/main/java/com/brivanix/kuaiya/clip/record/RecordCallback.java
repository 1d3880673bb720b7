/*
 * Receives recording events, progress in milliseconds, and the final result with video path, cover
 * path and duration.
 */
package com.brivanix.kuaiya.clip.record;

import android.os.Bundle;

public interface RecordCallback {
    void onRecordEvent(int event, Bundle param);

    void onRecordProgress(long milliSecond);

    void onRecordComplete(int result, String descMsg, String videoPath, String coverPath, long duration);
}
