package com.brivanix.kuaiya;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.brivanix.kuaiya.interfaces.VideoListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's video player manager, one per screen (context): it holds that screen's VideoPlayer
 * backend and the player view (VideoListener) bound to it, hands the backend's events to the view
 * on the main thread, and follows the screen's lifecycle (the role of the player library's video
 * manager).
 */
public class AppContextHolder implements VideoPlayer.PlayerListener {

    public static Context appContext;

    private static final Map<Context, AppContextHolder> HOLDERS = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoPlayer player;
    private VideoListener listener;
    private Surface surface;

    public static synchronized AppContextHolder getInstance(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        AppContextHolder holder = HOLDERS.get(context);
        if (holder == null) {
            holder = new AppContextHolder();
            HOLDERS.put(context, holder);
        }
        return holder;
    }

    /** The playing backend of this screen, or null when nothing was prepared. */
    public static VideoPlayer getPlayer(Context context) {
        return getInstance(context).player;
    }

    public static void onActivityPaused(Context context) {
        AppContextHolder holder = HOLDERS.get(context);
        if (holder != null && holder.listener != null) {
            holder.listener.onVideoPause();
        }
    }

    public static void onActivityResumed(Context context) {
        AppContextHolder holder = HOLDERS.get(context);
        if (holder != null && holder.listener != null) {
            holder.listener.onVideoResume();
        }
    }

    public static void onActivityDestroyed(Context context) {
        clearContext(context);
    }

    public static void onPause(Context context) {
        onActivityPaused(context);
    }

    public static void onResume(Context context) {
        onActivityResumed(context);
    }

    public static void onDestroy(Context context) {
        onActivityDestroyed(context);
    }

    /** Stops this screen's playback; the bound view goes back to its normal state. */
    public static void stopPlayback(Context context) {
        AppContextHolder holder = HOLDERS.get(context);
        if (holder != null) {
            VideoListener old = holder.listener;
            holder.listener = null;
            holder.releaseMediaPlayer();
            if (old != null) {
                old.onCompletion();
            }
        }
    }

    /** A feed card opens the video detail, which plays on its own: the inline video stops. */
    public static void onOpenVideoDetail(Context context) {
        stopPlayback(context);
    }

    /** Stops the playback and forgets the screen. */
    public static synchronized void clearContext(Context context) {
        stopPlayback(context);
        HOLDERS.remove(context);
    }

    public static void pauseAll(Context context) {
        VideoPlayer p = getPlayer(context);
        if (p != null && p.isPlaying()) {
            p.pause();
        }
    }

    public static void resumeAll(Context context) {
        VideoPlayer p = getPlayer(context);
        if (p != null && !p.isPlaying()) {
            p.start();
        }
    }

    public VideoListener listener() {
        return listener;
    }

    public void setListener(VideoListener listener) {
        this.listener = listener;
    }

    public VideoPlayer getMediaPlayer() {
        return player;
    }

    /** Builds a new ijk backend for url (the previous one is released); it prepares at once. */
    public void prepare(String url, Map<String, String> headers, boolean looping, float speed) {
        releaseMediaPlayer();
        player = new VideoPlayer(new PlayParams(0, url, headers, looping, speed), appContext, null, null);
        player.setListener(this);
        if (surface != null) {
            player.setSurface(surface);
        }
    }

    public void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setDisplay(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    /** Drops the surface only if it is still the one shown. */
    public void releaseSurface(Surface surface) {
        if (this.surface == surface) {
            setDisplay(null);
        }
    }

    private void dispatch(final VideoPlayer from, final int event, final int a, final int b) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (from != player || listener == null) {
                    return;
                }
                switch (event) {
                    case 0:
                        listener.onPrepared(false);
                        break;
                    case 1:
                        listener.onAutoCompletion();
                        break;
                    case 2:
                        listener.onBufferingUpdate(a);
                        break;
                    case 3:
                        listener.onSeekComplete();
                        break;
                    case 4:
                        listener.onErrorEvent(a, b);
                        break;
                    default:
                        listener.onInfoEvent(a, b);
                        break;
                }
            }
        });
    }

    @Override
    public void onPrepared(VideoPlayer p) {
        dispatch(p, 0, 0, 0);
    }

    @Override
    public void onCompletion(VideoPlayer p) {
        dispatch(p, 1, 0, 0);
    }

    @Override
    public void onBufferingUpdate(VideoPlayer p, int percent) {
        dispatch(p, 2, percent, 0);
    }

    @Override
    public void onSeekComplete(VideoPlayer p) {
        dispatch(p, 3, 0, 0);
    }

    @Override
    public boolean onError(VideoPlayer p, int what, int extra) {
        dispatch(p, 4, what, extra);
        return true;
    }

    @Override
    public boolean onInfo(VideoPlayer p, int what, int extra) {
        dispatch(p, 5, what, extra);
        return false;
    }

    @Override
    public void onVideoSizeChanged(VideoPlayer p, int width, int height, int sarNum, int sarDen) {
    }
}
