package com.brivanix.kuaiya.ui.activity.recordtool.Wiget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.interfaces.VideoListener;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.utils.DebugLog;
import com.brivanix.kuaiya.utils.NetworkUtils;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;

public class RecordToolVideoPlayer extends GSYVideoPlayer {

    ProgressBar loadingBar;
    private SeekBar.OnSeekBarChangeListener progressListener;
    private boolean previewMode = true;
    private boolean pendingRecordSync = false;

    public RecordToolVideoPlayer(Context context) {
        super(context);
    }

    public RecordToolVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //去掉点击事件
    @Override
    protected void a(Context context) {
        super.a(context);
        // Runs after super.a so the views it touches are already set up; the loading bar stays
        // visible until hideLoading is called.
        ak.setPadding(0, 0, 0, 0);
        W.setOnClickListener(null);
        pendingRecordSync = false;

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingBar.setVisibility(INVISIBLE);
    }

    public void pausePlayback() {
        as.f();
    }

    public void resumePlayback() {
        as.g();
    }

    public void setMajorSurface(Surface surface) {
        as.a(surface);
    }

    /*
    * url     播放视频的Url
    * objects 附加参数
    * */
    @Override
    public boolean a(String url, Object... objects) {
        boolean oldVideo = TextUtils.isEmpty(U) || !TextUtils.equals(U, url);
        boolean postStopFlag = E() && System.currentTimeMillis() - I < 2000L;
        if (oldVideo && !postStopFlag) {
            // On acceptance the state is reset and setStateAndUi(0) runs; a refused call changes
            // nothing and returns false.
            L = 0;
            U = url;
            V = objects;
            setStateAndUi(0);
            return true;
        }
        return false;
    }

    @Override
    public void a(int newSourcePosition) {
    }

    @Override
    public void a(long playState) {
        super.a(playState);
        if (ag.a() != null) {
            // One-shot: cleared after the attach; while ag.a() is null the flag stays set and is
            // retried on the next call.
            if (pendingRecordSync) {
                AppContextHolder.getInstance(T).attach(ag.a());
                pendingRecordSync = false;
            }
        }
    }

    /*非WiFi网络下播放的提示*/
    @Override
    public void s() {
        super.s();
        // Any open dialog is dismissed first so only one is shown; the dismiss listener below
        // clears z again.
        if (z != null) {
            z.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting aw before f() makes the rerun of t() skip this prompt.
                aw = true;
                dialog.dismiss();
                f();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        z = builder.create();
        z.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                z = null;
            }
        });
        z.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_crop;
    }

    /*
    * 点击播放响应的事件
    * */
    @Override
    protected void t() {
        // Checks run in order: empty URL, then, for URLs not starting with "file", network
        // availability and then the non-WiFi prompt; each failure returns before playback starts.
        C = false;
        B = 0;
        A = System.currentTimeMillis();
        //没有播放地址
        if (TextUtils.isEmpty(U)) {
            Toast.makeText(T, getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
            return;
        }
        //非本地文件时
        if (!U.startsWith("file")) {
            r();
            //网络状态
            if (!NetworkUtils.isNetworkAvailable(T)) {
                Toast.makeText(T, getResources().getString(R.string.no_net), Toast.LENGTH_SHORT).show();
                return;
            }
            //非WiFi时提示
            if (!ScreenOrientationUtils.isWifi(getContext()) && !aw) {
                if (D != null) {
                    q();
                    return;
                }

                s();
                return;
            }
        }
        //开始播放
        as.b(getContext());
        if (as.c() != null) {
            as.c().c();
        }
        as.a((VideoListener) this);
        as.a(c_4);
        as.c(d);
        at.set(false);
        long seekToInAdvance = 0;
        // n is consumed once and reset to -1; a positive o overrides it.
        if (n != -1) {
            seekToInAdvance = n;
            n = -1;
        }
        if (o > 0) {
            seekToInAdvance = o;
        }

        if (ay == 1) {
            as.b();
        }

        u();

        if (ay == 1) {
            if (ag != null) {
                ag.a(seekToInAdvance);
            }
        } else {
            as.a(b(seekToInAdvance));
            setStateAndUi(1);
        }

        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void f() {
        // Reruns the full start path, including the URL and network checks.
        t();
    }

    //播放完毕的相关的事件
    @Override
    public void d() {
        // Does not call super; only ab.l is notified on completion.
        DebugLog.log("Debug-F: Complete");
        if (ab != null) {
            DebugLog.log("Debug-F: onAutoComplete");
            ab.l(U, V);
        }
    }

    public void setPendingRecordSync(boolean pendingRecordSync) {
        this.pendingRecordSync = pendingRecordSync;
    }

    /**
     * 播放中各种事件的处理
     */
    @Override
    public void a(int what, int extra) {
        // 701 saves L into as.e and 702 restores it, then resets as.e to -1, which means nothing
        // is saved.
        if (what == 701) {
            as.e = L;
            if (!R_2 || !S) {
                setStateAndUi(3);
            }

        } else if (what == 702) {
            if (as.e != -1) {
                if (!R_2 || !S) {
                    setStateAndUi(as.e);
                }
                as.e = -1;
            }

        } else if (what == 10001) {
            //视频旋转
            M = extra;
            // ad receives the raw extra here, before the switch below may recompute M for ag.
            if (ad != null) {
                ad.setRotation(M);
            }
        }
        switch (what) {
            case 10001://视频旋转
                System.out.println("Debug-F1:1 mediaInfo roate = " + extra + " mPlayerType = " + ay);
                if (ay == 2) {
                    // Example: with ay == 2, an extra of 90 gives M = 0 and 0 gives M = 270.
                    M = (extra + 270) % 360;
                    System.out.println("Debug-F1: mediaInfo mRotate = " + M);
                } else {
                    M = extra;
                }
                if (ag != null) {
                    ag.a((float) M);
                }
                break;
            case 10200:
                System.out.println("Debug-F1: recordtool mediaInfo sub begin");
                // In preview mode, volume drops to 0.05 between 10200 and 10201 and is restored to
                // 1.0 afterwards.
                if (previewMode) {
                    at.set(true);
                    AppContextHolder.getInstance(T).setVolume(0.05f);
                }
                break;
            case 10201:
                System.out.println("Debug-F1: recordtool mediaInfo sub end");
                if (previewMode) {
                    at.set(false);
                    AppContextHolder.getInstance(T).setVolume(1.0f);
                }
                break;
        }
    }
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**播放录制的音乐***/
    public void playAudio(String path) {
        AppContextHolder.getInstance(T).play(path, T);
        // L is set to 1 only after play has been called.
        L = 1;
    }

    public SeekBar getProgressBar() {
        return ak;
    }

    public void addRecordSegment(long start, long end, String file) {
        if (as != null) {
            as.a(start, end, file);
        }
    }

    public void releasePlayer() {
        if (as != null) {
            as.i();
        }
    }

    public int getPlayerType() {
        return ay;
    }

    public void setOnProgressChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Super runs first, then the extra listener gets the same arguments.
        super.onProgressChanged(seekBar, progress, fromUser);
        if (this.progressListener != null) {
            progressListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        if (this.progressListener != null) {
            progressListener.onStopTrackingTouch(seekBar);
        }
    }
}
