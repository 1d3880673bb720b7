/*
 * Presents one playback interface over three player backends, IjkMediaPlayer, MPlayer and
 * FlowMediaPlayer. The constructor picks one from PlayParams.getPlayerType() and creates only that
 * one. Every public call checks playerType and that backend's field for null before forwarding, so
 * with no backend it does nothing or returns false, "", 0 or null. Each init method loads native
 * libraries, builds and configures its backend, routes all seven backend callbacks to the shared
 * listener field, and calls prepareAsync, so preparation is already under way when the constructor
 * returns. Init exceptions are only printed, never rethrown.
 */
package com.brivanix.kuaiya;

import android.content.Context;
import android.media.AudioManager;
import android.view.Surface;

import cn.talroro.playerlibrary.IMediaPlayer;
import cn.talroro.playerlibrary.MPlayer;

import java.util.ArrayList;

import lorbefen.media.FlowMediaPlayer;
import lorbefen.media.model.MiniVideoInfo;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayer {

    /**
     * Read by every backend callback at the moment it fires, with no null check. The constructor
     * already calls prepareAsync, so this has to be set before the first callback, such as
     * onPrepared, arrives.
     */
    PlayerListener listener;

    private IjkMediaPlayer ijkPlayer;
    private MPlayer mPlayer;
    private FlowMediaPlayer miniPlayer;
    /**
     * Set only by the constructor, and only for 0, 1 or 2. Any other requested type leaves it at 0
     * with ijkPlayer null, so every branch is skipped by its null check and the object plays
     * nothing.
     */
    private int playerType = 0; // 0 ijk, 1 MPlayer, 2 flow

    /**
     * The local playerType shadows the field. The field must be assigned before the init method
     * runs, because initMPlayer and initMiniPlayer attach surfaces through setMajorSurface and
     * setMinorSurface, which test this.playerType. The ijk path ignores both surfaces and needs
     * setSurface later.
     */
    public VideoPlayer(PlayParams playParams, Context ctx, Surface major, Surface minor) {
        int playerType = playParams.getPlayerType();
        if (playerType == 1) {
            this.playerType = 1;
            initMPlayer(playParams, ctx, major, minor);
        } else if (playerType == 0) {
            this.playerType = 0;
            initIjkPlayer(playParams, ctx);
        } else if (playerType == 2) {
            this.playerType = 2;
            initMiniPlayer(playParams, ctx, major, minor);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards to the active backend only; a released or never-created backend makes this a no-op.
     */
    public void stop() {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.stop();
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.stop();
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.stop();
        }
    }

    /**
     * MPlayer and ijk are reset on their null checks alone, without the playerType test. Only one
     * backend is ever created, so the effect matches the other methods. The fields are kept, so
     * the same backend object stays in use after the reset.
     */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.reset();
        }
        if (ijkPlayer != null) {
            ijkPlayer.reset();
        }
        if (playerType == 2 && miniPlayer != null) {
            miniPlayer.reset();
        }
    }

    /**
     * Backend exceptions pass to the caller. All three backends receive the URL alone here,
     * without the headers that the ijk and flow init paths pass from PlayParams.
     */
    public void setDataSource(String url) throws Exception {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.setDataSource(url);
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.setDataSource(url);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.setDataSource(url);
        }
    }

    /**
     * Null surfaces are skipped, so whatever surface the backend already holds stays attached, and
     * the surfaces go on before prepareAsync starts. The ijk backend takes neither surface here
     * and is only prepared again. The flow backend receives the major surface through
     * setMainSurface.
     */
    public void prepareWithSurfaces(Surface s, Surface surface2) {
        if (playerType == 1 && mPlayer != null) {
            if (s != null) {
                mPlayer.setMajorSurface(s);
            }
            if (surface2 != null) {
                mPlayer.setMinorSurface(surface2);
            }
            mPlayer.prepareAsync();
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.prepareAsync();
        } else if (playerType == 2 && miniPlayer != null) {
            if (s != null) {
                miniPlayer.setMainSurface(s);
            }
            if (surface2 != null) {
                miniPlayer.setMinorSurface(surface2);
            }
            miniPlayer.prepareAsync();

        }
    }

    /**
     * The ijk backend has no major surface here; its output surface goes through setSurface. For
     * the flow backend the major surface maps to setMainSurface.
     */
    public void setMajorSurface(Surface s) {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.setMajorSurface(s);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.setMainSurface(s);
        }
    }

    /**
     * Ignored unless the flow backend is active.
     */
    public void setVideoInfo(MiniVideoInfo info) {
        if(playerType == 2 && miniPlayer != null) {
            miniPlayer.addVideoInfo(info);
        }
    }

    /**
     * Same mapping as setMajorSurface; the ijk backend has no second surface, so the call does
     * nothing for it.
     */
    public void setMinorSurface(Surface s) {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.setMinorSurface(s);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.setMinorSurface(s);
        }
    }

    /**
     * Only the ijk backend takes a surface this way; MPlayer and flow use setMajorSurface and
     * setMinorSurface instead.
     */
    public void setSurface(Surface surface) {
        if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.setSurface(surface);
        }
    }

    /**
     * Nulling the field after release turns every later call into a no-op or a default result. The
     * backend cannot be rebuilt on this object, since the init methods are private and only the
     * constructor calls them, so a new VideoPlayer is needed.
     */
    public void release() {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.release();
            ijkPlayer = null;
        }
        if (playerType == 2 && miniPlayer != null) {
            miniPlayer.release();
            miniPlayer = null;
        }
    }

    /**
     * Returns false when no backend exists or after release.
     */
    public boolean isPlaying() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.isPlaying();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.isPlaying();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when no backend exists.
     */
    public String getDataSource() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.getDataSource();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.getDataSource();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.getDataSource();
        } else {
            return "";
        }
    }

    public void pause() {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.pause();
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.pause();
        }else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.pause();
        }
    }

    public void start() {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.start();
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.start();
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.start();
        }
    }

    /**
     * Passes on the backend's value unchanged; 0 when no backend exists.
     */
    public long getDuration() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.getDuration();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.getDuration();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public long getCurrentPosition() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.getCurrentPosition();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.getCurrentPosition();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * pos is passed unchanged to the active backend.
     */
    public void seekTo(long pos) {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.seekTo(pos);
        } else if (playerType == 0 && ijkPlayer != null) {
            ijkPlayer.seekTo(pos);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.seekTo(pos);
        }

    }


    /**
     * The same value goes to both channels. The ijk backend is not handled, so volume changes have
     * no effect on it.
     */
    public void setVolume(float v) {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.setVolume(v, v);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.setVolume(v, v);
        }

    }

    /**
     * Goes to MPlayer.setAllVolume or the flow backend's setVolumes, separate calls from the
     * per-player setVolume above; ijk is ignored.
     */
    public void setAllVolume(float v) {
        if (playerType == 1 && mPlayer != null) {
            mPlayer.setAllVolume(v, v);
        } else if (playerType == 2 && miniPlayer != null) {
            miniPlayer.setVolumes(v, v);
        }
    }


    /**
     * 0 when no backend exists, as in getVideoHeight.
     */
    public int getVideoWidth() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.getVideoWidth();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.getVideoWidth();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.getVideoWidth();
        } else {
            return 0;
        }
    }

    public int getVideoHeight() {
        if (playerType == 1 && mPlayer != null) {
            return mPlayer.getVideoHeight();
        } else if (playerType == 0 && ijkPlayer != null) {
            return ijkPlayer.getVideoHeight();
        } else if (playerType == 2 && miniPlayer != null) {
            return miniPlayer.getVideoHeight();
        } else {
            return 0;
        }
    }


    /**
     * Called only from the constructor, with playerType already 1. Native libraries are loaded
     * before the MPlayer is created. If any step throws, the exception is printed and swallowed,
     * and mPlayer may stay non-null yet unprepared, so later calls still reach it.
     */
    private void initMPlayer(PlayParams playParams, Context ctx, Surface major, Surface minor) {
        try {
            NativeLibLoader.loadNativeLibraries(ctx);
            mPlayer = new MPlayer();
            // Goes through the public setters, which forward only because playerType is already 1.
            if (major != null) {
                this.setMajorSurface(major);
            }
            if (minor != null) {
                this.setMinorSurface(minor);
            }

            // MPlayer gets no headers, MediaCodec options or speed here, unlike the other two
            // backends.
            mPlayer.setDataSource(playParams.getUrl());
            mPlayer.setLooping(playParams.isLooping());
            mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    // listener is dereferenced here without a null check; the same holds for each
                    // callback below and in the other init methods.
                    listener.onCompletion(VideoPlayer.this);
                }
            });
            mPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                    listener.onBufferingUpdate(VideoPlayer.this, percent);
                }
            });
            mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    listener.onPrepared(VideoPlayer.this);
                }
            });
            mPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                    listener.onSeekComplete(VideoPlayer.this);
                }
            });
            mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    // The listener's boolean result goes straight back to the backend.
                    return listener.onError(VideoPlayer.this, what, extra);
                }
            });
            mPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                    return listener.onInfo(VideoPlayer.this, what, extra);
                }
            });
            mPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                    listener.onVideoSizeChanged(VideoPlayer.this, width, height, sarNum, sarDen);
                }
            });
            // Preparation starts at once with the configuration above; no start-on-prepared option
            // is set for this backend.
            mPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as initMPlayer, applied to the flow backend, with ijk option names, request
     * headers and playback speed added; playerType is already 2 when it runs. Surfaces are
     * attached after the listeners and before the final options and prepareAsync.
     */
    private void initMiniPlayer(PlayParams playParams, Context ctx, Surface major, Surface minor) {
        try {
            NativeLibLoader.loadNativeLibraries(ctx);
            miniPlayer = new FlowMediaPlayer();
            // Four MediaCodec options are set under the player category constant from
            // IjkMediaPlayer; unlike initIjkPlayer there is no ".mov" exclusion here.
            if (playParams.useMediaCodec) {
                miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec_sync", 1);
                miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-all-videos", 1);
                miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-auto-rotate", 1);
                miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-handle-resolution-change", 1);
            }

            // STREAM_MUSIC routes audio to the media volume stream.
            miniPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Headers from PlayParams go along with the URL.
            miniPlayer.setDataSource(playParams.getUrl(), playParams.getHeaders());
            miniPlayer.setLooping(playParams.isLooping());
            miniPlayer.setOnCompletionListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onCompletion(VideoPlayer.this);
                }
            });
            miniPlayer.setOnBufferingUpdateListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int percent) {
                    listener.onBufferingUpdate(VideoPlayer.this, percent);
                }
            });
            miniPlayer.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onPrepared(VideoPlayer.this);
                }
            });
            miniPlayer.setOnSeekCompleteListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onSeekComplete(VideoPlayer.this);
                }
            });
            miniPlayer.setOnErrorListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int what, int extra) {
                    return listener.onError(VideoPlayer.this, what, extra);
                }
            });
            miniPlayer.setOnInfoListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int what, int extra) {
                    return listener.onInfo(VideoPlayer.this, what, extra);
                }
            });
            miniPlayer.setOnVideoSizeChangedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                    listener.onVideoSizeChanged(VideoPlayer.this, width, height, sarNum, sarDen);
                }
            });
            // Speed is applied only when it is positive and not 1.0: 1.5 or 0.5 are set, while
            // 1.0, 0 or -1 leave the backend's own default.
            if (playParams.getSpeed() != 1.0f && playParams.getSpeed() > 0.0f) {
                miniPlayer.setSpeed(playParams.getSpeed());
            }

            // Forwarded through setMajorSurface and setMinorSurface, which reach miniPlayer only
            // because playerType is already 2.
            if (major != null) {
                this.setMajorSurface(major);
            }
            if (minor != null) {
                this.setMinorSurface(minor);
            }
            // seekAtStart is passed on exactly as PlayParams holds it.
            miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", playParams.seekAtStart);
            miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "enable-accurate-seek", 1);
            // With this set to 1, playback begins as soon as preparation ends, with no start()
            // call needed.
            miniPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared", 1L);
            miniPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes no surfaces, so the output surface must come later through setSurface. Runs with
     * playerType already 0.
     */
    private void initIjkPlayer(PlayParams playParams, Context ctx) {
        try {
            NativeLibLoader.loadNativeLibraries(ctx);
            ijkPlayer = new IjkMediaPlayer();
            // contains is a case-sensitive substring test anywhere in the URL: ".../a.mov" and
            // ".../a.movie" both skip the MediaCodec options, while ".../a.MOV" does not. A null
            // URL throws here and is caught below.
            if (playParams.useMediaCodec && !playParams.getUrl().contains(".mov")) {
                ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec_sync", 1);
                ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-all-videos", 1);
                ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-auto-rotate", 1);
                ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "mediacodec-handle-resolution-change", 1);
            }
            ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ijkPlayer.setDataSource(playParams.getUrl(), playParams.getHeaders());
            ijkPlayer.setLooping(playParams.isLooping());
            // Only this backend is asked to keep the screen on while playing.
            ijkPlayer.setScreenOnWhilePlaying(true);
            ijkPlayer.setOnCompletionListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onCompletion(VideoPlayer.this);
                }
            });
            ijkPlayer.setOnBufferingUpdateListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int percent) {
                    listener.onBufferingUpdate(VideoPlayer.this, percent);
                }
            });
            ijkPlayer.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onPrepared(VideoPlayer.this);
                }
            });
            ijkPlayer.setOnSeekCompleteListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                    listener.onSeekComplete(VideoPlayer.this);
                }
            });
            ijkPlayer.setOnErrorListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int what, int extra) {
                    return listener.onError(VideoPlayer.this, what, extra);
                }
            });
            ijkPlayer.setOnInfoListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int what, int extra) {
                    return listener.onInfo(VideoPlayer.this, what, extra);
                }
            });
            ijkPlayer.setOnVideoSizeChangedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                    listener.onVideoSizeChanged(VideoPlayer.this, width, height, sarNum, sarDen);
                }
            });
            // Same speed rule as the flow backend: only positive values other than 1.0 are
            // applied.
            if (playParams.getSpeed() != 1.0f && playParams.getSpeed() > 0.0f) {
                ijkPlayer.setSpeed(playParams.getSpeed());
            }

            // These options are set after the listeners and before prepareAsync.
            ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", playParams.seekAtStart);
            ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "enable-accurate-seek", 1);
            // With start-on-prepared at 0, playback waits for an explicit start() after
            // onPrepared. The flow backend sets it to 1 instead.
            ijkPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared", 0L);

            ijkPlayer.prepareAsync();

        } catch (Exception e) {
            // Any failure, including native loading or setDataSource, is printed and swallowed, so
            // the constructor never throws.
            e.printStackTrace();
        }
    }

    /**
     * Removes only the last entry through removeLastInfo, not the whole list, and only for the
     * flow backend.
     */
    public void clearVideoInfo() {
        if(playerType == 2 && miniPlayer != null) {
            miniPlayer.removeLastInfo();
        }
    }

    /**
     * Returns null for the other backends or after release, so callers must check. Otherwise
     * returns the flow backend's own list.
     */
    public ArrayList<MiniVideoInfo> getVideoInfoList() {
        if(playerType == 2 && miniPlayer != null) {
            return miniPlayer.getVideoInfos();
        }

        return null;
    }

    /**
     * Flow backend only; ignored otherwise.
     */
    public void setVideoInfoList(ArrayList<MiniVideoInfo> infos) {
        if(playerType == 2 && miniPlayer != null) {
            miniPlayer.setVideoInfos(infos);
        }
    }

    /**
     * 监听
     */
    interface PlayerListener {
        /**
         * Fired from each backend's prepared callback.
         */
        void onPrepared(VideoPlayer player);
        void onBufferingUpdate(VideoPlayer player, int percent);
        /**
         * sar_num and sar_den are the sample aspect ratio numerator and denominator, forwarded as
         * the backend reports them.
         */
        void onVideoSizeChanged(VideoPlayer player, int width, int height, int sar_num, int sar_den);

        /**
         * The boolean results of onError and onInfo are returned unchanged as the backend's own
         * onError/onInfo result.
         */
        boolean onError(VideoPlayer player, int framework_err, int impl_err);
        void onCompletion(VideoPlayer player);
        boolean onInfo(VideoPlayer player, int what, int extra);
        void onSeekComplete(VideoPlayer player);

    }

}
