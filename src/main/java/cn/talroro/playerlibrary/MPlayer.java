/*
 * Wraps a native player handle behind IMediaPlayer and turns its events into listener calls. The
 * constructor gets the handle from native init, passing the event listener's native pointer. The
 * first instance to get past init also starts one static HandlerThread. Commands that change
 * player state are posted to that thread, so they run one at a time in call order and read mPlayer
 * only when they run. Getters call native code directly on the caller's thread. Native events
 * arrive through eventCallback, which maps each event code to the matching listener.
 */
package cn.talroro.playerlibrary;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.video.VIO;

public class MPlayer implements IMediaPlayer {

    /**
     * Message of every Exception the constructor throws, whether the library could not be linked
     * or native init returned a zero handle.
     */
    public static final String PlayerErrorNative = "Player native error";
    private static final String TAG = "MPlayer";

    private String mUrl;
    private VIO mVio;
    /**
     * Static and shared by every MPlayer instance: the first constructor that gets past native
     * init creates it and no code here clears it, so commands from all players run on one queue.
     */
    public static Handler mPlayerHandler;
    private static HandlerThread mPlayerThread;

    /**
     * Event callback class, maps native event codes to the listener callbacks
     */
    private final EventListener.Callback eventCallback = new EventListener.Callback() {
        @Override
        public void onNotify(EventListener eventListener, Event event) {
            Log.e(TAG, "EventListener.Callback =========== " + event.type);
            // Native event codes are translated to the listener calls below, and unknown codes are
            // dropped. A listener call is skipped when that listener has not been set.
            switch (event.type) {
                // Error events carry their code in i32, which is passed on as the what argument
                // with a zero extra.
                case -1: {
                    if (onErrorListener != null) onErrorListener.onError(MPlayer.this, event.i32, 0);
                } break;

                case 1: {
                    if (onPreparedListener != null) onPreparedListener.onPrepared(MPlayer.this);
                } break;

                case 5: {
                    if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(MPlayer.this);
                } break;

                // Several native codes become onInfo calls with a fixed info code and the event's
                // i32 as extra; for example type 6 with i32 = 40 arrives as onInfo(player, 701,
                // 40).
                case 6: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 701, event.i32);
                } break;

                case 7: {
                    if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(MPlayer.this, event.i32);
                } break;

                case 8: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 702, event.i32);
                } break;

                case 9: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 10002, event.i32);
                } break;

                case 10: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 3, event.i32);
                } break;

                // The event carries no size: width, height and sample aspect ratio are read from
                // the native handle on the thread that delivers the event, so they reflect the
                // player at that moment.
                case 11: {
                    if (onVideoSizeChangedListener != null) onVideoSizeChangedListener.onVideoSizeChanged(MPlayer.this, getVideoWidth(), getVideoHeight(), getVideoSarNum(), getVideoSarDen());
                } break;

                case 12: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 10001, event.i32);
                } break;

                case 13: {
                    if (onCompletionListener != null) onCompletionListener.onCompletion(MPlayer.this);
                } break;

                case 101: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 10200, event.i32);
                } break;

                case 102: {
                    if (onInfoListener != null) onInfoListener.onInfo(MPlayer.this, 10201, event.i32);
                } break;

                default: break;
            }
        }
    };

    /**
     * private Callback
     */
    private IMediaPlayer.OnPreparedListener onPreparedListener = null;
    private IMediaPlayer.OnCompletionListener onCompletionListener = null;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = null;
    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener = null;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = null;
    private IMediaPlayer.OnErrorListener onErrorListener = null;
    private IMediaPlayer.OnInfoListener onInfoListener = null;

    /**
     * Player handle returned by the native init
     */
    private volatile long mPlayer = 0;

    /**
     * event listener
     */
    private final EventListener eventListener = new EventListener( eventCallback );

    /**
     * A zero handle means native init failed. Throwing here means no instance holds a zero handle
     * before release.
     */
    public MPlayer() throws Exception {
        try {
            // The native player is given the listener's native pointer, which is how its events
            // later reach eventCallback.
            mPlayer = init(eventListener.getEventListener());
        } catch (UnsatisfiedLinkError e) {
            // The player library is not loaded (no native code on this host).
            throw new Exception( PlayerErrorNative );
        }
        if( mPlayer == 0 ) throw new Exception( PlayerErrorNative );

        // Only the first instance starts the thread; later instances post to the same handler.
        if (mPlayerThread == null && mPlayerHandler == null) {
            mPlayerThread = new HandlerThread(TAG);
            mPlayerThread.start();
            mPlayerHandler = new Handler(mPlayerThread.getLooper());
        }
        System.out.println("Debug-Ft: thread state1 = " + mPlayerThread.getState());
    }

    /**
     * Creates the VIO lazily; later calls keep the first instance.
     */
    public void initVio() {
        if (mVio == null) {
            mVio = new VIO(null);
        }
    }

    @Override
    public void start() {
        if (mPlayerHandler == null) {
            return;
        }
        // Posting rather than calling keeps start behind earlier posted commands such as
        // setDataSource and prepareAsync; the task reads mPlayer when it runs, so after a queued
        // release it sees zero.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                start(mPlayer);
            }
        });
    }

    @Override
    public void stop()  {
        if (mPlayerHandler == null) {
            return;
        }
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                stop(mPlayer);
            }
        });
    }

    @Override
    public void prepareAsync()  {
        if (mPlayerHandler == null) {
            return;
        }
        // Only queues the call; readiness is reported later, when native event type 1 reaches
        // onPreparedListener.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareAsync(mPlayer);
            }
        });
    }

    @Override
    public void reset() {
        if (mPlayerHandler == null) {
            return;
        }
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                reset(mPlayer);
            }
        });
    }

    @Override
    public void pause() {
        if (mPlayerHandler == null) {
            return;
        }
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                pause(mPlayer);
            }
        });
    }

    @Override
    public void release()  {
        if (mPlayerHandler == null) {
            return;
        }

        // The native release and the listener release are queued behind any commands already
        // posted. Those earlier commands still run against a live handle; later calls pass the
        // zero handle instead of the freed one.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("Debug-Fa: release mplayer = " + mPlayer);
                release(mPlayer);
                mPlayer = 0;
                eventListener.release();
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        // Native positions and durations are 1000 times finer than the values returned here, and
        // integer division truncates, so 5,999,999 becomes 5999; seekTo scales the other way.
        return getCurrentPosition(mPlayer) / 1000;
    }

    @Override
    public long getDuration() {
        return getDuration(mPlayer) / 1000;
    }

    /**
     * Getters run native code on the caller's thread, not on the queue, so they can run before
     * commands still waiting there.
     */
    @Override
    public int getVideoWidth() {
        return getVideoWidth(mPlayer);
    }

    @Override
    public int getVideoHeight() {
        return getVideoHeight(mPlayer);
    }

    @Override
    public int getVideoSarNum() {
        return getVideoSarNum(mPlayer);
    }

    @Override
    public int getVideoSarDen() {
        return getVideoSarDen(mPlayer);
    }

    @Override
    public String getDataSource() {
        // mUrl is assigned inside the task posted by setDataSource, so this returns the previous
        // path, or null, until that task has run.
        return mUrl;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying( mPlayer );
    }

    @Override
    public void seekTo(final long msec)  {
        // The millisecond target is scaled by 1000 into native units, so 2500 becomes 2,500,000;
        // completion comes back as event type 5.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                seekTo(msec * 1000, mPlayer);
            }
        });
    }

    @Override
    public void setMajorSurface(final Surface surface) {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                setMajorSurface(surface, mPlayer);
            }
        });
    }

    @Override
    public void setMinorSurface(final Surface surface) {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                setMinorSurface(surface, mPlayer);
            }
        });
    }

    @Override
    public void setDataSource(final String path) throws Exception {
        // The path is stored and handed to native code only when the task runs; nothing that
        // happens inside the task reaches this caller as an exception.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                mUrl = path;
                setDataSource(path, mPlayer);
            }
        });
    }

    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                setVolume(leftVolume, rightVolume, mPlayer);
            }
        });
    }

    @Override
    public void setAllVolume(final float leftVolume, final float rightVolume) {
        // Main and minor volume get the same pair within one task, so no other queued command runs
        // between the two native calls.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                setVolume(leftVolume, rightVolume, mPlayer);
                setMinorVolume(leftVolume, rightVolume, mPlayer);
            }
        });
    }

    @Override
    public void setLooping(final boolean looping)  {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                setLooping(looping, mPlayer);
            }
        });
    }

    @Override
    public boolean isLooping() {
        return isLooping( mPlayer );
    }


    @Override
    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        // Each setter replaces the previous listener; null turns that kind of callback off, since
        // every dispatch checks for null first.
        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener){
        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.onVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    /** Native Methods */
    private native long init(long eventListener);
    /**
     * Every native call takes the handle from init as its last argument.
     */
    private native float getVolume(long player);
    private native boolean isPlaying(long player);
    private native boolean isLooping(long player);
    private native void setVolume(float leftVolume, float rightVolume, long player);
    private native void setMinorVolume(float leftVolume, float rightVolume, long player);
    private native void setLooping(boolean looping, long player);
    private native void start(long player);
    private native void stop(long player);
    private native void prepareAsync(long player);
    private native void release(long player);
    private native void reset(long player);
    private native void pause(long player);
    private native void seekTo(long msec, long player);
    private native void setMajorSurface(Surface surface, long player);
    private native void setMinorSurface(Surface surface, long player);
    private native void setDataSource(String path, long player);
    private native long getCurrentPosition(long player);
    private native long getDuration(long player);
    private native int getVideoWidth(long player);
    private native int getVideoHeight(long player);
    private native int getVideoSarNum(long player);
    private native int getVideoSarDen(long player);
}
