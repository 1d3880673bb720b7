package com.brivanix.kuaiya.ui.activity.recordtool.fragment;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Callbacks for a SurfaceTexture, a Surface becoming ready, and playback starting or stopping.
 */
public interface TextureStateListener {
    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);

    void onSurfaceReady(Surface surface);

    void onPlaybackChanged(boolean isPlaying);
}
