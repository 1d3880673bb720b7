/*
 * A video player for the record screens, built on StandardGSYVideoPlayer. setUp only stores a URL
 * that differs from the current one. startPlayback checks the URL, the network and the WiFi
 * prompt, then turns seekOnStart into pendingSeek and runs the base start logic. onPrepared
 * applies the mute flag and pendingSeek. Whenever setStateAndUi enters state 2, progressTick
 * reports percent progress to a RecordCallback every 100 ms. onInfoEvent rotates the texture view
 * and changes the volume in preview mode, and addRecordSegment and releasePlayer pass segment info
 * to the media player.
 */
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
import com.brivanix.kuaiya.VideoPlayer;
import com.brivanix.kuaiya.interfaces.Logger2;
import com.brivanix.kuaiya.mvkPlayer.video.StandardGSYVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.GLRecordRenderer;
import com.brivanix.kuaiya.utils.DebugLog;
import com.brivanix.kuaiya.utils.NetworkUtils;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import lorbefen.media.model.MiniVideoInfo;

public class RecordToolVideoPlayer extends StandardGSYVideoPlayer {

    /**
     * The player callback of the record screens: the player events plus a progress tick while
     * playing and a call once a seek has completed.
     */
    public interface RecordCallback extends Logger2 {
        void onRecordProgress(int progress, String url, Object... objects);

        void onResumed();
    }

    /** Set once the camera preview delivers its first frame; cleared when the preview stops. */
    public static final AtomicBoolean previewStarted = new AtomicBoolean(false);
    public static final AtomicBoolean recordPending = new AtomicBoolean(false);

    ProgressBar loadingBar;
    private SeekBar.OnSeekBarChangeListener progressListener;
    /**
     * While true, info events 10200 and 10201 set the player volume to 0.05 and 1.0.
     */
    private boolean previewMode = true;
    private boolean pendingRecordSync = false;
    /** Set when the user accepted playing over mobile data. */
    private boolean mobileConfirmed;
    private AlertDialog mobileDialog;
    /**
     * Mirrors the mode passed to setMkvMode; type 2 changes how rotation info is applied.
     */
    private int playerType;
    private boolean muted;
    /**
     * When false, the base loading indicator is hidden again after every state change.
     */
    private boolean enableLoading = true;
    /**
     * -1 means no position is waiting to be applied at the next start.
     */
    private long seekOnStart = -1;
    /**
     * Set by startPlayback and read in onPrepared; only values above 0 lead to a seek.
     */
    private long pendingSeek;

    /**
     * Reports progress as a percentage, for example position 30000 of duration 120000 → 25; 100L
     * keeps the product in long arithmetic. It reposts itself only while the state is still 2.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mVideoAllCallBack instanceof RecordCallback) {
                int duration = getDuration();
                int progress = duration > 0 ? (int) (getCurrentPositionWhenPlaying() * 100L / duration) : 0;
                ((RecordCallback) mVideoAllCallBack).onRecordProgress(progress, mUrl, mObjects);
            }
            if (mCurrentState == 2) {
                postDelayed(this, 100);
            }
        }
    };

    public RecordToolVideoPlayer(Context context) {
        super(context);
    }

    public RecordToolVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //去掉点击事件
    @Override
    protected void init(Context context) {
        super.init(context);
        // Runs after super.init so the views it touches are already set up; the loading bar stays
        // visible until hideLoading is called.
        mProgressBar.setPadding(0, 0, 0, 0);
        // Removes the base click handling from the video surface.
        mTextureViewContainer.setOnClickListener(null);
        pendingRecordSync = false;

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingBar.setVisibility(INVISIBLE);
    }

    public void pausePlayback() {
        // Does nothing when the manager has no media player yet; resumePlayback behaves the same
        // way.
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            player.pause();
        }
    }

    public void resumePlayback() {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            player.start();
        }
    }

    public void setMajorSurface(Surface surface) {
        mVideoManager.setDisplay(surface);
    }

    /*
    * url     播放视频的Url
    * objects 附加参数
    * */
    @Override
    public boolean setUp(String url, Object... objects) {
        // A URL equal to the current one returns false and leaves the state untouched; a new one
        // resets the state to 0 without starting playback.
        boolean oldVideo = TextUtils.isEmpty(mUrl) || !TextUtils.equals(mUrl, url);
        if (oldVideo) {
            mUrl = url;
            mObjects = objects;
            setStateAndUi(0);
            return true;
        }
        return false;
    }

    public boolean setVideoSource(String url, Object... objects) {
        return setUp(url, objects);
    }

    /*非WiFi网络下播放的提示*/
    private void showMobileDialog() {
        // Any open dialog is dismissed first so only one is shown; the dismiss listener below
        // clears it again.
        if (mobileDialog != null) {
            mobileDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag first makes the rerun of startPlayback skip this prompt.
                mobileConfirmed = true;
                dialog.dismiss();
                startPlayback();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mobileDialog = builder.create();
        mobileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mobileDialog = null;
            }
        });
        mobileDialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_crop;
    }

    public void prepare() {
        startPlayback();
    }

    /*
    * 点击播放响应的事件
    * */
    public void startPlayback() {
        // Checks run in order: empty URL, then, for sources that are not local files, network
        // availability and then the non-WiFi prompt; each failure returns before playback starts.
        //没有播放地址
        if (TextUtils.isEmpty(mUrl)) {
            Toast.makeText(mContext, getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
            return;
        }
        //非本地文件时
        if (!mUrl.startsWith("file") && !mUrl.startsWith("/")) {
            //网络状态
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                Toast.makeText(mContext, getResources().getString(R.string.no_net), Toast.LENGTH_SHORT).show();
                return;
            }
            //非WiFi时提示
            if (!ScreenOrientationUtils.isWifi(getContext()) && !mobileConfirmed) {
                showMobileDialog();
                return;
            }
        }
        //开始播放
        // The seek-on-start position is consumed once and reset to -1.
        pendingSeek = 0;
        // Example: setSeekOnStart(5000) followed by two starts seeks to 5000 only on the first
        // one.
        if (seekOnStart != -1) {
            pendingSeek = seekOnStart;
            seekOnStart = -1;
        }
        // The keep-screen-on flag is then set on the window of getContext(), which must be an
        // Activity or the cast fails.
        super.startPlayLogic();

        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void startPlayLogic() {
        // Calls from the base class go through the URL, network and WiFi checks.
        startPlayback();
    }

    @Override
    public void onPrepared(boolean actionBar) {
        // Mute and the pending seek are applied before the base onPrepared runs.
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            if (muted) {
                player.setVolume(0f);
            }
            if (pendingSeek > 0) {
                player.seekTo(pendingSeek);
            }
        }
        super.onPrepared(actionBar);
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        if (mVideoAllCallBack instanceof RecordCallback) {
            ((RecordCallback) mVideoAllCallBack).onResumed();
        }
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        if (!enableLoading) {
            show(mLoadingProgressBar, false);
        }
        // Removing first keeps at most one tick queued, even when state 2 is entered repeatedly.
        removeCallbacks(progressTick);
        if (state == 2) {
            post(progressTick);
        }
    }

    //播放完毕的相关的事件
    @Override
    public void onAutoCompletion() {
        // Does not call super; only the callback is told of the completion.
        DebugLog.log("Debug-F: Complete");
        if (mVideoAllCallBack != null) {
            DebugLog.log("Debug-F: onAutoComplete");
            mVideoAllCallBack.onAutoComplete(mUrl, mObjects);
        }
    }

    public void setPendingRecordSync(boolean pendingRecordSync) {
        this.pendingRecordSync = pendingRecordSync;
    }

    /**
     * 播放中各种事件的处理
     */
    @Override
    public void onInfoEvent(int what, int extra) {
        // 701 and 702 (buffering start and end) are handled by the base player.
        super.onInfoEvent(what, extra);
        switch (what) {
            case 10001://视频旋转
                System.out.println("Debug-F1:1 mediaInfo roate = " + extra + " mPlayerType = " + playerType);
                int rotate = extra;
                // Example: with type 2, an extra of 180 gives 90.
                if (playerType == 2) {
                    // Example: with type 2, an extra of 90 gives 0 and 0 gives 270.
                    rotate = (extra + 270) % 360;
                    System.out.println("Debug-F1: mediaInfo mRotate = " + rotate);
                }
                // Only the first child of the texture container is rotated; when the container is
                // empty, nothing happens.
                if (mTextureViewContainer.getChildCount() > 0) {
                    mTextureViewContainer.getChildAt(0).setRotation(rotate);
                }
                break;
            case 10200:
                System.out.println("Debug-F1: recordtool mediaInfo sub begin");
                if (previewMode) {
                    setPlayerVolume(0.05f);
                }
                break;
            case 10201:
                System.out.println("Debug-F1: recordtool mediaInfo sub end");
                if (previewMode) {
                    setPlayerVolume(1.0f);
                }
                break;
        }
    }

    private void setPlayerVolume(float volume) {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**播放录制的音乐***/
    public void playAudio(String path) {
        // Sets the URL directly instead of through setUp, so the state is not reset, and it skips
        // the URL and network checks, seekOnStart and the screen-on flag.
        mUrl = path;
        super.startPlayLogic();
    }

    public SeekBar getProgressBar() {
        return mProgressBar;
    }

    public void addRecordSegment(long start, long end, String file) {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            // The start, end and file path go to the current media player; without a player the
            // segment is dropped.
            MiniVideoInfo info = new MiniVideoInfo();
            info.setStartPos(start);
            info.setEndPos(end);
            info.setPath(file);
            player.setVideoInfo(info);
        }
    }

    /** Drops the last recorded segment from the player. */
    public void releasePlayer() {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (player != null) {
            player.clearVideoInfo();
        }
    }

    @Override
    public void setMkvMode(int mode) {
        super.setMkvMode(mode);
        playerType = mode;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** The renderer draws the camera ring over the video; this view keeps its own surface. */
    public void setPlayerRender(GLRecordRenderer renderer) {
    }

    public void setEnableLoading(boolean enableLoading) {
        this.enableLoading = enableLoading;
    }

    public void setSeekOnStart(long position) {
        // Applied once, at the next startPlayback.
        seekOnStart = position;
    }

    public void setOnProgressChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        // The outside listener hears each change after the base player has handled it;
        // onStopTrackingTouch is forwarded in the same order.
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
