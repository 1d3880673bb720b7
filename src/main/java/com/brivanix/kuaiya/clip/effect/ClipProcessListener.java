package com.brivanix.kuaiya.clip.effect;

import android.graphics.Bitmap;

/**
 * Callbacks of a ClipProcessor, delivered on the main thread. onEffectError with code 0 tells that
 * the thumbnails of prepare are all delivered.
 */
public interface ClipProcessListener {
    void onThumbnailReady(int index, long timeMs, Bitmap bitmap);

    void onLoadProgress(float percent);

    void onEffectError(int errCode, String msg);

    void onEffectProgress(float percent);

    void onEffectFinished(int errCode, String msg);

    void onPlaybackProgress(int current);

    void onPlaybackComplete();
}
