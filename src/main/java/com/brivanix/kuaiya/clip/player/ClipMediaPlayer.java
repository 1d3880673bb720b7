/*
 * Wraps one IjkMediaPlayer that plays a single clip and reports its end to a
 * VideoCompletionListener, using the index fixed at construction. A non-null source makes the
 * constructor prepare the player at once, asynchronously; a null source sets hasNoSource and
 * creates no player. Auto-start on prepare is switched off, so playback begins either in
 * onPrepared, when a start was already requested, or in startPlayback once prepared is set. The
 * volatile flags startRequested and prepared link the caller's thread with the prepare callback,
 * and the stored SurfaceHolder is reapplied whenever a player is built or prepared.
 */
package com.brivanix.kuaiya.clip.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brivanix.kuaiya.NativeLibLoader;
import com.brivanix.library.context.AppContext;

import java.io.IOException;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ClipMediaPlayer implements IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener {
    String TAG = "Debug-F: ClipMediaPlayer";
    private IjkMediaPlayer player;
    private volatile boolean started = false;
    private boolean positionBlocked = false;
    public boolean hasNoSource = false;
    private SurfaceHolder surfaceHolder;
    /**
     * Records that start was asked for, so onPrepared can begin playback if the request came
     * before preparation finished; pausePlayback clears it.
     */
    private volatile boolean startRequested = false;
    private volatile boolean prepared = false;
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private VideoCompletionListener listener;
    private int index;
    private Handler handler;
    public String dataSource;

    public ClipMediaPlayer(int index, String source, VideoCompletionListener listener, HandlerThread handlerThread) {
        this.listener = listener;
        this.index = index;
        this.started = false;
        Log.e(TAG, "ClipMediaPlayer: new ClipMediaPlayer" );
        prepared = false;
        // Messages on the given thread's looper pick an operation by what: 0 prepare, 1 pause, 2
        // release, 3 set display with a SurfaceHolder in obj, 4 start, 5 seek with an Integer
        // position in obj.
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        prepareMediaPlayer();
                        break;
                    case 1:
                        pausePlayback();
                        break;
                    case 2:
                        stopAndRelease();
                        break;
                    case 3:
                        SurfaceHolder holder = (SurfaceHolder) msg.obj;
                        applyDisplay(holder);
                        break;
                    case 4:
                        startPlayback();
                        break;
                    case 5:
                        int pos = (int) msg.obj;
                        doSeek(pos);
                        break;
                }
                return true;
            }
        });

        if (source != null) {
            dataSource = source;
            hasNoSource = false;
        } else {
            hasNoSource = true;
        }
        // Without a source no IjkMediaPlayer exists, so every later call that needs the player
        // skips it.
        if (!hasNoSource) {
            init();
        }
    }


    public void release() {
      stopAndRelease();
    }

    public void seekTo(int progress) {
        doSeek(progress);
    }

    /**
     * A null holder keeps the stored surfaceHolder but still clears the player's display, so a
     * later prepare or onPrepared can reattach the last real surface.
     */
    public void attachSurface(SurfaceHolder holder) {
        if (holder != null) {
            this.surfaceHolder = holder;
        }
        applyDisplay(holder);
    }

    public void pause() {
        pausePlayback();
    }

    /**
     * Playback is requested before the surface is attached, and an invalid surface is skipped; if
     * not yet prepared, onPrepared starts it later with the stored holder.
     */
    public void start(SurfaceHolder holder) {
        startPlayback();
        positionBlocked = false;
        if (holder != null && holder.getSurface().isValid()) {
            attachSurface(holder);
        }
        started = true;
    }

    public void playWithoutSurface() {
        startPlayback();
        positionBlocked = false;
        started = true;
    }

    private void applyDisplay(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public void detachSurface() {
        attachSurface(null);
    }

    /**
     * Returns 0 unless started and actually playing, and also when the player query throws, so a
     * paused clip reports 0 rather than its last position.
     */
    public long currentPosition() {
        try {
            if (!positionBlocked && started && player != null && player.isPlaying()) {
                return player.getCurrentPosition();
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        prepared = true;
        Log.d(TAG, "onPrepared() called with: mp = [" + mp + "] + currentIndex = " + index);
        if (startRequested && player != null) {
            player.setDisplay(surfaceHolder);
            player.start();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (listener != null) {
            listener.onVideoComplete(index);
        }
    }

    /**
     * Any earlier player is stopped and released before a new one is built, and native libraries
     * are loaded before IjkMediaPlayer is constructed. On IOException from setDataSource,
     * onPrepared never fires, so start requests have no effect.
     */
    private void prepareMediaPlayer() {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
        }
        NativeLibLoader.loadNativeLibraries(AppContext.getContext());
        player = new IjkMediaPlayer();
        try {
            System.out.println("Debug-F: setDisplay surfaceHolder1 = " + surfaceHolder);

            if(surfaceHolder!=null){
                System.out.println("Debug-F: setDisplay before prepared");
                player.setDisplay(surfaceHolder);
            }
            player.setDataSource(dataSource);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", 0);
            // Disables automatic start after preparation, so playback only begins through
            // onPrepared or startPlayback.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        startRequested = false;
        if (prepared && player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Setting player to null makes every other method skip the player afterwards; only
     * prepareMediaPlayer builds a new one.
     */
    private void stopAndRelease() {
        if (player != null) {
            player.setSurface(null);
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Before preparation this only records the request; after it, start is called only when the
     * clip is not already playing.
     */
    private void startPlayback() {
        Log.e(TAG, "onStart() called" );
        startRequested = true;
        if (prepared) {
            try {
                if (player != null && !player.isPlaying()) {
                    player.start();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void doSeek(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    private void init() {
        prepareMediaPlayer();
    }

}
