/*
 * Declares the contract of a media player. Callers give it a data source and output surfaces,
 * prepare it asynchronously, then control playback and query its position, duration, video size
 * and aspect. Results and state changes come back through the nested listener interfaces, and each
 * callback receives the player itself as its first argument, so one listener can serve several
 * players.
 */
package cn.talroro.playerlibrary;

import android.view.Surface;

/**
 * The player calls MPlayer offers: playback control, two output surfaces and the listeners of the
 * usual media player events.
 */
public interface IMediaPlayer {
    void start();

    void stop();

    /**
     * Returns before preparation ends: readiness is reported through the OnPreparedListener
     * instead of by this call.
     */
    void prepareAsync();

    void reset();

    void pause();

    void release();

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    /**
     * Together with getVideoSarDen this gives the video's aspect as a fraction.
     */
    int getVideoSarNum();

    int getVideoSarDen();

    String getDataSource();

    boolean isPlaying();

    void seekTo(long msec);

    void setMajorSurface(Surface surface);

    void setMinorSurface(Surface surface);

    /**
     * Declared to throw, so every caller has to handle a failure to accept path.
     */
    void setDataSource(String path) throws Exception;

    void setVolume(float leftVolume, float rightVolume);

    void setAllVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    boolean isLooping();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    /**
     * Carries the pixel size and the aspect fraction in one call, matching the four getters above.
     */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
