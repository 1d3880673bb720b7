/*
 * Lets the user pick a time range of a local video and cuts it out with FfmpegHelper, then hands
 * the result to RecordActivity. onCreate reads the intent, builds a horizontal thumbnail list and
 * prepares the player. When the player reports prepared, setupTimeline lays a RangeSeekBar over
 * the list, and the code either crops at once (known duration under five minutes) or waits for the
 * user. Scrolling the list shifts scrollOffset, and the range handles add it to give cropStart and
 * cropEnd in video milliseconds, which drive looping playback and the final cut. The project,
 * video path and remaining crop budget are static, so they outlive one activity instance and carry
 * over to the next.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.Callbacks;
import com.brivanix.kuaiya.FfmpegHelper;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoEditInfo;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.guide.GroupSelectGuide;
import com.brivanix.kuaiya.thumb.ThumbLoader;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.NoOpLogger;
import com.brivanix.kuaiya.ui.activity.recordtool.VideoProgressTracker;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropProgressDialog;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.adpt.VideoEditAdapter;
import com.brivanix.kuaiya.ui.view.RangeSeekBar;
import com.brivanix.kuaiya.ui.view.ThumbnailItemDecoration;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks from the back, crop and play buttons. It also listens to the player's own
 * progress bar, but only onStopTrackingTouch does any work there, seeking relative to cropStart.
 */
public class CropActivity extends BaseWhiteActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
    /**
     * Caps how many thumbnail times go into the list passed to ThumbLoader.removeThumbs while the
     * timeline is built; later times are still added to the adapter.
     */
    private static final int THUNMB_SRC_COUNT = 10;
    /**
     * Thumbnails that fill one maxCropDuration span on screen. Each item is one sixth of the
     * timeline width, so it stands for 30000 ms of the three-minute maximum.
     */
    private static final int THUNMB_COUNT = 6;
    /**
     * Static, so a later instance started without a "filePath" extra keeps using the project of
     * the last one that had it.
     */
    private static RecordProjectManager.ProjectPath project;
    /**
     * Static path of the source video, set together with project. removeExtension is applied to
     * it, so it must contain a dot.
     */
    private static String videoPath = null;
    /**最长分享三分钟*/
    private static long maxCropDuration = 3 * 60 * 1000;
    /**剩余可分享时长*/
    public static long remainingCropDuration = maxCropDuration;
    /**短于该时长的视频自动裁剪*/
    private static long longVideoThre = 5 * 60 * 1000;

    /**
     * Looping player view; its progress bar becomes videoSeekBar, which shows progress inside the
     * selected range.
     */
    private RecordToolVideoPlayer videoView;

    private RecyclerView thumbnailsRv;
    private ImageView start;
    private Button cropBt;
    private TextView currentCrop, duration, allTime;
    private TextView title;
    private String filePath;
    private String outputPath;
    private String fileName;
    private String desc;
    private  String rid;
    private SeekBar totalSeekBar, videoSeekBar;
    private ThumbLoader thumbLoader;
    /**
     * Starts true, so onResume begins playback on the first visit. The play button toggles it, and
     * scroll idling resumes playback only while it is set.
     */
    private boolean isPlaying = true;
    public CropProgressDialog progressDialog;
    /**
     * cropStart, cropEnd and cropDuration are video milliseconds. Handle values from RangeSeekBar
     * are relative to the visible window and get scrollOffset added.
     */
    private long cropStart;
    private long cropEnd;
    private long cropDuration;
    private VideoEditAdapter videoEditAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * scrollOffset is the video time in ms at the left edge of the range window, taken from
     * computeScrollOffset. lastScrollOffset lets onScrolled skip events that did not change it.
     */
    private long scrollOffset = 0, lastScrollOffset = 0;
    /**
     * Screen width minus 156dp, i.e. minus the 78dp margins on both sides of the range window.
     */
    private int timelineWidth;
    private FrameLayout ll_seek_bar,crop_tips_bound;
    private RangeSeekBar rangeSeekBar;
    /**
     * Pixels per millisecond, timelineWidth / cropEnd, used by scrollToTime and the range bar
     * offset. averageMsPX below is a different value: milliseconds per pixel over the whole list.
     */
    private float averageMspx;


    /**起点时长*/
    private TextView tv_crop_duration_left;
    /**终点时长*/
    private TextView tv_crop_duration_right;
    FrameLayout flRulerContainer;

    /**
     * Every seek to the crop start and every position read goes through this tracker.
     */
    private VideoProgressTracker mVideoProgressTracker;
    private ImageView leftView,rightView,fingerDown;
    /**
     * Hides mTvSelectTime 500 ms after a range change with action 1.
     */
    private HideViewHandler mHideHandler;
    private TextView mTvSelectTime;
    private View mLeftView;
    private View mRightView;
    private TextView tv_current_time;

    /**
     * Milliseconds per pixel over the whole thumbnail list, video duration / transparentWidth.
     * computeScrollOffset and the initial pre-scroll use it to turn pixels into time.
     */
    private float averageMsPX;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;

    /**
     * The order matters. Views must exist before readIntentExtras touches tv_right, project must
     * be known before outputPath and ThumbLoader are set, and the adapter must be attached before
     * thumbnails are requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork();
        StatusBarUtils.setStatusBarColor(this, "#080B1E");
        setContentView(R.layout.activity_crop);

        initViews();
        readIntentExtras();
        // Without a "filePath" extra the project of an earlier crop is reused; there may be none.
        if (project == null) {
            finish();
            return;
        }
        // The cut is written to the project's videoPath; cropVideo deletes any earlier file there
        // first.
        outputPath = project.videoPath;
        setupLayoutManager();

        // Six items fill the 156dp-narrower timeline. On a 1080 px screen at density 3 that is
        // (1080 - 468) / 6 = 102 px each.
        int itemWidth = (ScreenInfo.getInstance().screenWidth - FileUtils.dipToPx(156f, getResources())) / 6;
        videoEditAdapter = new VideoEditAdapter(this, itemWidth, removeExtension(videoPath));

        thumbnailsRv.setAdapter(videoEditAdapter);
        // Probes the first thumbnail: the path without extension plus "/thunmb/000001". The
        // outcome sets thumbsLoaded and tells the adapter whether to use those thumbnails.
        requestThumbnails(removeExtension(videoPath) + getThumbnailPath(1));

        setupVideoPlayer();
        videoView.prepare();

        // A ready thumbnail's time, in whole seconds, is matched to the first adapter item with
        // the same time. That item's path is filled in, then the whole list redraws.
        thumbLoader = new ThumbLoader(videoPath, project.atDir, new ThumbLoader.ThumbListener() {
            @Override
            public void onThumbReady(int time, String path) {
                List<VideoEditInfo> videos = videoEditAdapter.getVideos();
                for (VideoEditInfo video : videos) {
                    if (video.time == time) {
                        video.path = path;
                        break;
                    }
                }
                videoEditAdapter.notifyDataSetChanged();
            }
        });

        // Temporary maximum; onRecordProgress resets it to cropDuration on every progress update.
        videoSeekBar.setMax((int)remainingCropDuration);
        // Stays off until setupTimeline has built the timeline after the player is prepared.
        totalSeekBar.setEnabled(false);

        mVideoProgressTracker = new VideoProgressTracker(this);

        // Records an analytics event whose memo is a JSON object with the file name and resource
        // id; a JSON error is only printed.
        try {
            JSONObject memo = new JSONObject();
            memo.put("name", fileName);
            memo.put("id", rid);
            EventFlowManager.recordEventWithMemo(this, "QJ-150-0004", memo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by scrollToTime and cleared by the next offset change in onScrolled.
     */
    private boolean seekPending;

    /**
     * Pauses through the player view first, then restarts the shared player only if the user had
     * not paused it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.onResume(this);
        videoView.pausePlayback();
        if(isPlaying){
            resumePlayback();
        }
    }
    /**
     * Removes the scroll listener and clears thumbnails held by ThumbLoader; thumbLoader stays
     * null if onCreate returned early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.resumePlayback();
        AppContextHolder.onDestroy(this);
        thumbnailsRv.removeOnScrollListener(scrollListener);
        if (thumbLoader != null) {
            thumbLoader.clearThumbs();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.resumePlayback();
        AppContextHolder.onPause(this);
    }

    /**
     * Passing 0, 0 turns off the exit animation for every way of leaving, including the finish in
     * cropVideo.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.cropBt:
                cropVideo(false);
                break;
            // Resuming jumps back to cropStart, so play always restarts at the start of the
            // selection rather than where it was paused.
            case R.id.start:
                if (isPlaying) {
                    isPlaying = false;
                    pausePlayback();
                } else {
                    isPlaying = true;
                    mVideoProgressTracker.seekTo(cropStart);
                    resumePlayback();
                }
                updatePlayButton();
                break;
            default:
                break;
        }

    }

    /**
     * Besides finding views, disables the crop button until setupTimeline finishes and shows the
     * progress dialog at once. The dialog is dismissed in onPrepared for long videos, or after the
     * crop completes.
     */
    private void initViews() {
        flRulerContainer = (FrameLayout) findViewById(R.id.fl_ruler_container);
        thumbnailsRv = (RecyclerView) findViewById(R.id.thumbnails);
        start = (ImageView) findViewById(R.id.start);
        totalSeekBar = (SeekBar) findViewById(R.id.sb_total);
        cropBt = (Button) findViewById(R.id.cropBt);
        currentCrop = (TextView) findViewById(R.id.current_crop);
        duration = (TextView) findViewById(R.id.duration);
        tv_crop_duration_left = (TextView) findViewById(R.id.tv_crop_duration_left);
        tv_crop_duration_right = (TextView) findViewById(R.id.tv_crop_duration_right);
        tvCurrentTime = (TextView) findViewById(R.id.tv_time_current);
        tvTotalTime = (TextView) findViewById(R.id.tv_time_duration);
        title = (TextView) findViewById(R.id.center_title);
        title.setText(R.string.record_crop);
        findViewById(R.id.back).setOnClickListener(this);
        videoView = (RecordToolVideoPlayer) findViewById(R.id.videoView);
        videoSeekBar = videoView.getProgressBar();
        start.setOnClickListener(this);
        cropBt.setOnClickListener(this);
        cropBt.setEnabled(false);
        progressDialog = new CropProgressDialog(this, R.style.dm_full_screen_dialog);
        progressDialog.setProgressText(R.string.croping_short_video);
        progressDialog.show();
        videoSeekBar.setOnSeekBarChangeListener(this);
        // Adds 8dp of horizontal padding to the player's progress bar.
        videoSeekBar.setPadding(FileUtils.dipToPx(8f, getResources()),0,FileUtils.dipToPx(8f, getResources()),0);
        ll_seek_bar = (FrameLayout)findViewById(R.id.ll_seek_bar);
        crop_tips_bound = (FrameLayout)findViewById(R.id.crop_tips_bound);
        crop_tips_bound.setVisibility(View.INVISIBLE);


        mTvSelectTime = (TextView) findViewById(R.id.tv_select_duraction);
        mHideHandler = new HideViewHandler(mTvSelectTime);

        allTime = (TextView) findViewById(R.id.tv_all_time);
        tv_current_time = (TextView) findViewById(R.id.tv_current_time);

        mLeftView = findViewById(R.id.layout_rangseekbar_left);
        mRightView = findViewById(R.id.layout_rangseekbar_right);
    }
    /**读取intent传入的参数*/
    private void readIntentExtras() {
        // With no intent or no extras, every field keeps its default, and project keeps its static
        // value.
        if (getIntent() == null) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // Each string may be null; rid falls back to "resId" when empty.
        filePath = extras.getString("filePath");
        fileName = extras.getString("fname");
        desc = extras.getString("desc");
        rid = extras.getString("rid");
        // The extra is in seconds, so 90 becomes 90000 ms. Missing long extras read as 0; a
        // re-edited draft brings it as a double, like the crop range below.
        originalDuration  =(long) extras.getDouble("duration", extras.getLong("duration"))*1000;
        if(TextUtils.isEmpty(rid)){
            rid = extras.getString("resId");
        }
        // A draft re-edited from the list brings these as doubles (MyVideoListFragment.jsonToBundle).
        cropStart = (long) extras.getDouble("cropStart", extras.getLong("cropStart"));
        cropDuration = (long) extras.getDouble("cropDuration", extras.getLong("cropDuration"));
        // A new project gets its directories and keeps the whole extras bundle, which cropVideo
        // later updates with the chosen range. The remaining budget starts over at three minutes.
        if (filePath != null) {
            videoPath = filePath;
            project = new RecordProjectManager.ProjectPath(videoPath);
            project.ensureDirs();
            project.extras = extras;
            remainingCropDuration = maxCropDuration;
        } else {
            // Without a new file, the title bar shows a publish button whose clicks go to this
            // activity's onClick.
            TextView right = (TextView) findViewById(R.id.tv_right);
            right.setText(R.string.publish_now);
            right.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_action_right).setOnClickListener(this);
        }
    }
    /**
     * Milliseconds; 0 means unknown, and onPrepared then takes the player's duration.
     */
    private long originalDuration = 0;


    /**
     * Player callbacks. onPrepared is where the timeline is built, so nothing that reads cropEnd
     * or rangeSeekBar runs before it.
     */
    private NoOpLogger videoCallback = new NoOpLogger() {
        @Override
        public void onPrepared(String url, Object... objects) {
            videoView.hideLoading();
            // Needs the prepared duration. It also sets cropDuration when none came in, which the
            // auto-crop below may overwrite.
            setupTimeline();
            if(originalDuration<=0) {
                originalDuration = getVideoDuration();
            }

            duration.setText(ScreenOrientationUtils.formatTime(getVideoDuration()));
            allTime.setText(String.format(getString(R.string.record_crop_all_time), ScreenOrientationUtils.formatTime(getVideoDuration())));

            tv_crop_duration_left.setText("00:00");

            // The label shows the smaller of the video length and three minutes, e.g. 120000 ms
            // for a two-minute video.
            int duration =  maxCropDuration> getVideoDuration()? getVideoDuration(): (int)maxCropDuration;
            mTvSelectTime.setText(ScreenOrientationUtils.formatTime(duration));
            boolean croped = false;
            // Auto-crop below five minutes. A 240000 ms video gets cropStart 6000 and cropDuration
            // 180000; a 120000 ms video gets 0 and 120000. Longer videos keep the range from
            // setupTimeline and wait for the crop button.
            if(originalDuration < longVideoThre){
                croped = true;
                if (originalDuration > maxCropDuration) {
                    cropStart = 6000L;
                    cropDuration = maxCropDuration;
                } else {
                    cropStart = 0;
                    cropDuration = originalDuration;
                }
            }
            if (croped) {
                // true makes cropVideo finish this activity once RecordActivity has started.
                cropVideo(true);
            } else {
                // Manual selection. Shows the guide over the seek bar and list plus the one-time
                // handle hints, and dismisses the dialog that has been up since initViews.
                GroupSelectGuide guide = new GroupSelectGuide(CropActivity.this);
                guide.show(totalSeekBar, thumbnailsRv);
                //第一次录制提示
                showFirstRecordGuide();
                //裁剪提示消失
                progressDialog.dismiss();
            }
        }

        @Override
        public void onRecordProgress(int progress, String url, Object... objects) {
            // Restarts at cropStart once playback passes the end of the selection. With
            // cropDuration 0 there is no loop point, and while paused no jump is made.
            int position = mVideoProgressTracker.getProgress();//获取当前进度
            //进度超过裁剪长度后，从裁剪起点重新播放
            if ((position - cropStart) >= cropDuration && cropDuration != 0) {
                if (isPlaying) {
                    mVideoProgressTracker.seekTo(cropStart);
                }
            }
            // The bar runs from 0 to cropDuration, and the labels count from cropStart. Position
            // 50000 with cropStart 30000 shows 20000 ms into the selection.
            videoSeekBar.setMax((int) cropDuration);
            tvTotalTime.setText(ScreenOrientationUtils.formatTime((int)cropDuration));
            tvCurrentTime.setText(ScreenOrientationUtils.formatTime((int)(position-cropStart)));
            int time = (int) (position - cropStart);
            // Progress is never written when the value is exactly 0.
            if (time != 0) {
                videoSeekBar.setProgress(time);//更新裁剪进度条
            }
            int margin = 0;
            if (cropDuration > 60*1000) {
                margin = (int) ((position - scrollOffset) * averageMspx + FileUtils.dipToPx(78f, getResources()));
            } else {
                margin = (int) (((position - scrollOffset) * averageMspx + FileUtils.dipToPx(78f, getResources()))-(cropDuration != 0 ? 626000/cropDuration : 0));
            }
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            //不许滑出屏幕
            if(margin <= (FileUtils.dipToPx(78f, getResources())+dpToPx(0))){
                margin = (FileUtils.dipToPx(78f, getResources())+dpToPx(0));
            }
            if(margin >= (width-FileUtils.dipToPx(78f, getResources())-dpToPx(5))){
                margin = (width-FileUtils.dipToPx(78f, getResources())-dpToPx(5));
            }
        }

        @Override
        public void onResumed() {
            mVideoProgressTracker.resume();
        }
    };

    /**设置视频基本信息*/
    private void setupVideoPlayer() {
        // Hides the player's own buttons, since the activity's start button controls play. Seeking
        // on start to cropStart makes a re-edited draft open at its earlier selection.
        videoView.setMkvMode(0);
        videoView.setUp(videoPath);
        videoView.getBackButton().setVisibility(View.GONE);
        videoView.getStartButton().setVisibility(View.GONE);
        videoView.getStartCenterButton().setVisibility(View.GONE);
        videoView.setLooping(true);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoAllCallBack(videoCallback);
        videoView.setSeekOnStart((int) cropStart);
        videoView.setLockLand(true);
        videoView.setRotateViewAuto(false);
        videoView.setEnableLoading(true);
    }

    /**设置缩略图列表的布局管理器*/
    private void setupLayoutManager() {
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailsRv.setLayoutManager(linearLayoutManager);
    }

    private void showFirstRecordGuide() {
        // The flag defaults to true and is cleared at once, so the left and right handle hints
        // appear only the first time. fingerDown is only looked up here and is hidden on the first
        // drag of totalSeekBar.
        Boolean isFirst = PreferenceUtils.getBoolean(CropActivity.this, null, "is_first_record", true);
        if (isFirst) {
            PreferenceUtils.putBoolean(CropActivity.this, null, "is_first_record", false);
            leftView = (ImageView) findViewById(R.id.left_view);
            leftView.setVisibility(View.VISIBLE);
            rightView = (ImageView) findViewById(R.id.right_view);
            rightView.setVisibility(View.VISIBLE);
            fingerDown = (ImageView) findViewById(R.id.record_finger_down);
        }
    }

    /**去除后缀名*/
    private String removeExtension(String videoPath) {
        // Cuts at the last dot, so "/a/b.mp4" gives "/a/b". A path without a dot makes
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        int index = videoPath.lastIndexOf('.');
        return videoPath.substring(0, index);
    }

    private String getThumbnailPath(final int id) {
        // %06d pads the id to six digits, so 1 becomes "/thunmb/000001".
        StringBuilder formatId = new StringBuilder();
        Formatter idFormatter = new Formatter(formatId, Locale.getDefault());
        return idFormatter.format("/thunmb/" + "%06d", id).toString();
    }

    /**
     * Starts true, so removeThumbs is skipped until the probe in requestThumbnails fails.
     */
    boolean thumbsLoaded = true;

    //请求预览图加载
    private void requestThumbnails(String url) {
        // Method 0 is a Volley GET. Any non-null response counts as success; an error switches the
        // adapter off the thumbnails and lets the timeline and scroll code call removeThumbs.
        StringRequest stringRequest = new StringRequest(0,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    thumbsLoaded = true;
                    videoEditAdapter.setUseThumbnails(thumbsLoaded);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                thumbsLoaded = false;
                videoEditAdapter.setUseThumbnails(thumbsLoaded);
            }
        });

        // Adding request to request queue
        stringRequest.setTag("strReqGet");

        // Queued on the Volley queue from RequestQueues for the base context; the tag allows
        // cancelling by "strReqGet".
        RequestQueues.get(getBaseContext()).add(stringRequest);
    }

    /**检测网络是否可用*/
    private void checkNetwork() {
        // Shows a short toast and closes the activity when no connection is reported.
        if (!NetworkHelper.isConnected(this)) {
            Toast.makeText(this, R.string.network_unavailabe,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**计算时间线*/
    private void setupTimeline() {
        // Called from onPrepared once the duration is known. It enables totalSeekBar and starts
        // listening to list scrolls.
        currentCrop.setText("00:00");

        tv_current_time.setText("00:00");
        totalSeekBar.setEnabled(true);
        thumbnailsRv.addOnScrollListener(scrollListener);
        timelineWidth = ScreenInfo.getInstance().screenWidth - FileUtils.dipToPx(156f, getResources());
        long videoDuration = getVideoDuration();
        // beyond means longer than three minutes: the list then scrolls, and the range bar covers
        // only a three-minute window.
        boolean beyond = videoDuration > maxCropDuration;

        int transparentWidth, thubnailcount;
        if (!beyond) {
            //没超过三分钟，区域宽度为timelinewidth，缩略图个数为预先定义的个数
            transparentWidth = timelineWidth;
            thubnailcount = THUNMB_COUNT;
        } else {
            //超过三分钟，缩略图个数为预先定义*video长度/maxcropduration
            thubnailcount = (int) (videoDuration * 1.f / maxCropDuration * THUNMB_COUNT);
            //区域根据thubnailcount与THUMBCOUNT的比例调整
            transparentWidth = timelineWidth / THUNMB_COUNT * thubnailcount;
        }

        // The decoration gets the 78dp margin and the thumbnail count.
        thumbnailsRv.addItemDecoration(new ThumbnailItemDecoration(FileUtils.dipToPx(78f, getResources()), thubnailcount));

        //自定义的rangesetbar，设置初始seekbar位置
        if (beyond) {
            // Range values are window-relative ms: 0 to 180000 for long videos, 0 to the duration
            // otherwise. The handles cannot come closer than 20000 ms.
            rangeSeekBar = new RangeSeekBar(this, 0L, maxCropDuration);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(maxCropDuration);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, videoDuration);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(videoDuration);
        }
        rangeSeekBar.setMin_cut_time(20 * 1000L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
        // crop_tips_bound, made invisible in initViews, is handed to the range bar.
        rangeSeekBar.setTipsBound(crop_tips_bound);
        ll_seek_bar.addView(rangeSeekBar);
        // Shows the side views whose widths updateRangeHandles sets from the crop range.
        mLeftView.setVisibility(View.VISIBLE);
        mRightView.setVisibility(View.VISIBLE);

        // e.g. 540000 / 1836 ≈ 294 ms per pixel.
        averageMsPX = (getVideoDuration() * 1.0f) / (transparentWidth) * 1.f;

        //计算缩略图之间的时间间隔
        long rangeDuration = videoDuration - 0;
        // Spreads the times evenly from 0: 540000 / 17 = 31764 ms apart, stored as whole seconds
        // 0, 31, 63 and so on. thubnailcount - 1 is at least 5, so there is no division by zero.
        long duratonSpace =  rangeDuration / (thubnailcount - 1);
        List<Long> skipT = new ArrayList<Long>();
        for(int i = 0; i < thubnailcount; i++) {
            long time = 0 + (duratonSpace * i);
            time = time / 1000;
            if(i < THUNMB_SRC_COUNT) {
                skipT.add(time);
            }
            videoEditAdapter.addVideo(new VideoEditInfo(time));
        }

        // Runs only if the probe had already failed by this point.
        if(!thumbsLoaded) {
            thumbLoader.removeThumbs(skipT);
        }
        //设置可裁剪范围
        if (beyond) {
            // Here cropEnd is the window span, not yet an end position in the video.
            cropEnd = maxCropDuration;
        } else {
            cropEnd = videoDuration;
        }

        //计算每毫秒对应的像素
        averageMspx = 1.f * timelineWidth / cropEnd;
        // totalSeekBar spans the whole video; onScrolled sets its progress to scrollOffset.
        totalSeekBar.setMax(getVideoDuration());
        totalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentCrop.setText(ScreenOrientationUtils.formatTime(progress));

                tv_current_time.setText(ScreenOrientationUtils.formatTime(progress));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tv_current_time.getLayoutParams();
                //拖动进度条显示预览时间，计算预览时间的位置
                layoutParams.leftMargin = (int)((float) ScreenInfo.getInstance().screenWidth/totalSeekBar.getMax()*totalSeekBar.getProgress()) - tv_current_time.getWidth()/2;

                if(layoutParams.leftMargin < 0){
                    layoutParams.leftMargin = 0;
                }
                if((layoutParams.leftMargin + tv_current_time.getWidth()) > ScreenInfo.getInstance().screenWidth){
                    layoutParams.leftMargin = ScreenInfo.getInstance().screenWidth - tv_current_time.getWidth();
                }
                tv_current_time.setLayoutParams(layoutParams);

                // The labels show the window bounds. Short videos always show 0 to the duration;
                // long ones clamp the start so the window fits. A 540000 ms video at progress
                // 400000 shows 360000 to 540000.
                if(getVideoDuration() <= maxCropDuration){
                    tv_crop_duration_left.setText(ScreenOrientationUtils.formatTime( 0));
                    tv_crop_duration_right.setText(ScreenOrientationUtils.formatTime(getVideoDuration()));
                } else {
                    if((progress+maxCropDuration) > getVideoDuration()){
                        progress = getVideoDuration() - (int)maxCropDuration;
                    }
                    tv_crop_duration_left.setText(ScreenOrientationUtils.formatTime( progress));

                    int duration = (progress + (int)maxCropDuration)> getVideoDuration()?getVideoDuration():(progress + (int)maxCropDuration);
                    tv_crop_duration_right.setText(ScreenOrientationUtils.formatTime(duration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(fingerDown!=null&&fingerDown.getVisibility()==View.VISIBLE){
                    fingerDown.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar scrolls the list to that time, and onScrolled then updates the
                // offset and crop range.
                scrollToTime(seekBar.getProgress());
            }
        });
        // With no range from the intent, the selection is the smaller of the remaining budget and
        // the duration: 180000 against a 120000 ms video gives 120000. Otherwise the list is
        // pre-scrolled by cropStart / averageMsPX px (30000 / 294 ≈ 102). The max handle then
        // moves to cropDuration plus two seekWidth converted to ms.
        if(cropDuration == 0) {
            int remainingDuration = (int)remainingCropDuration;
            cropDuration = remainingDuration < getVideoDuration() ? remainingDuration : getVideoDuration();
        } else{
            //根据cropstart与leftposition计算预拖动的距离
            thumbnailsRv.scrollBy((int)(cropStart/averageMsPX), 0);
            long offset = (long)(rangeSeekBar.seekWidth*2/averageMspx);
            System.out.println("Debug-F: thubnailcount = "+thubnailcount+" averageMspx "+averageMsPX+" (int)(leftProgress / averageMsPx )"+(int)(cropStart/averageMsPX)+" offset = "+offset);
            rangeSeekBar.setSelectedMaxValue(offset + cropDuration);
        }
        // The crop button becomes usable only from here.
        cropBt.setEnabled(true);
    }
    /**
     * shouldShare is true for the automatic crop from onPrepared and false for the crop button.
     */
    private void cropVideo(final boolean shouldShare) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        try {
            JSONObject memo = new JSONObject();
            memo.put("name", fileName);
            memo.put("id", rid);
            EventFlowManager.recordEventWithMemo(this, "QJ-150-0005", memo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Pauses the shared player before the cut runs on ExecutorHolder.TaskExecutor.
        AppContextHolder.getPlayer(this).pause();
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Deletes any earlier output so the cut starts with no file at outputPath.
                File output = new File(outputPath);
                if(output!=null){
                    output.delete();
                }

                // Only the int callback acts, and its value is not examined; the string and float
                // callbacks do nothing.
                FfmpegHelper.cropClip(videoPath, outputPath, cropStart, cropDuration, new Callbacks.ValueListener(){

                    @Override
                    public void onStringValue(String v) {

                    }

                    @Override
                    public void onIntValue(final int v) {
                        // Back on the UI thread. The range is saved into project.extras as longs
                        // in ms so a later edit can restore it. The budget drops, e.g. 180000 -
                        // 120000 leaves 60000.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                project.extras.putLong("cropStart", cropStart);
                                project.extras.putLong("cropDuration", cropDuration);
                                progressDialog.dismiss();
                                //每次剪切后，剩余时间减少
                                remainingCropDuration -= cropDuration;
                                Intent intent = new Intent(CropActivity.this, RecordActivity.class);
                                Bundle cropFileBundle = new Bundle();
                                cropFileBundle.putString("cropFile", outputPath);
                                // RecordActivity gets project as "path", the name, description and
                                // id, and the output path as "cropFile".
                                intent.putExtra("path", project);
                                intent.putExtra("fname", fileName);
                                intent.putExtra("desc", desc);
                                intent.putExtra("rid", rid);
                                intent.putExtras(cropFileBundle);
                                startActivity(intent);
                                // Only the automatic crop closes this screen; after a manual crop
                                // it stays under RecordActivity.
                                if(shouldShare){
                                    finish();
                                }
                            }
                        });

                    }

                    @Override
                    public void onFloatValue(float v) {

                    }

                });
            }

        });
    }

    private void updatePlayButton() {
        if (isPlaying) {
            start.setImageResource(R.drawable.jc_click_pause_selector);
        } else {
            start.setImageResource(R.drawable.jc_click_play_selector);
        }
    }

    //获取视频时长
    private int getVideoDuration() {
        // Milliseconds from the shared player, cast to int; 0 when the player throws
        // IllegalStateException.
        int duration = 0;
        try {
            duration = (int) AppContextHolder.getPlayer(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return duration;
    }

    private int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 5dp at density 2.75 is 13.75 + 0.5, giving 14.
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    private void resumePlayback() {
        AppContextHolder.getPlayer(this).start();
    }

    /**
     * Pauses only when the shared player reports it is playing.
     */
    private void pausePlayback() {
        if (AppContextHolder.getPlayer(this).isPlaying()) {
            AppContextHolder.getPlayer(this).pause();
        }
    }



    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Resumes playback after scrolling stops, but only if the user had not paused it.
            if(newState == RecyclerView.SCROLL_STATE_IDLE && isPlaying) {
                //滑动停止后继续播放
                resumePlayback();
            }
            // Times of the visible items go to removeThumbs when the thumbnail probe failed.
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            List<VideoEditInfo> videoEditInfoList = videoEditAdapter.getVideos();
            List<VideoEditInfo> subList = videoEditInfoList.subList(firstVisibleItemPosition,
                    Math.min(lastVisibleItemPosition + 1, videoEditInfoList.size()));
            List<Long> removeSet = new ArrayList<>();
            for (VideoEditInfo videoEditInfo : subList) {
                removeSet.add(videoEditInfo.time);
            }

            if(!thumbsLoaded) {
                thumbLoader.removeThumbs(removeSet);
            }
        }

        //滚动时计算距离左端
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollOffset = computeScrollOffset();
            if (lastScrollOffset != scrollOffset) {
                lastScrollOffset = scrollOffset;
                // The handles keep their window positions, so the list offset moves both ends
                // equally and cropDuration is unchanged.
                cropStart = rangeSeekBar.getSelectedMinValue() + scrollOffset;
                cropEnd = rangeSeekBar.getSelectedMaxValue() + scrollOffset;
                totalSeekBar.setProgress((int)scrollOffset);
                mVideoProgressTracker.seekTo((int) cropStart);
                // scrollToTime jumps the list programmatically. The first offset change after it
                // runs the idle handling by hand, resuming playback and refreshing thumbnails as a
                // finished drag would.
                if (seekPending) {
                    seekPending = false;
                    onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
                }
            }
        }
    };

    private void updateRangeHandles() {
        // Width available to the handles: 24dp less than the timeline.
        int width = ScreenInfo.getInstance().screenWidth - FileUtils.dipToPx(156f, getResources()) - FileUtils.dipToPx(24f, getResources());
        //最左端至cropStart的宽度
        int leftLength = FileUtils.dipToPx(78f, getResources()) + (int) (((float) cropStart - scrollOffset) / maxCropDuration * width);
        //cropEnd至最右端的宽度
        int rightLength = FileUtils.dipToPx(78f, getResources()) + (int) (width * (   (maxCropDuration - ((float) cropEnd - scrollOffset)) / maxCropDuration));

        RelativeLayout.LayoutParams layoutParamsLeft = (RelativeLayout.LayoutParams) mLeftView.getLayoutParams();
        layoutParamsLeft.width = leftLength;
        mLeftView.setLayoutParams(layoutParamsLeft);
        RelativeLayout.LayoutParams layoutParamsright = (RelativeLayout.LayoutParams) mRightView.getLayoutParams();
        layoutParamsright.width = rightLength;
        mRightView.setLayoutParams(layoutParamsright);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Progress counts from cropStart, so 15000 on the bar seeks to cropStart + 15000.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();//拿到当前进度
        mVideoProgressTracker.seekTo(progress + cropStart);
    }

    /**
     * Reacts only to what 0. get() may return null, which is checked before the view is hidden.
     */
    private static class HideViewHandler extends WeakHandler<TextView> {
        public HideViewHandler(TextView object) {
            super(object);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TextView object = get();
                if (object != null) {
                    object.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 计算缩略图列表左端对应的时间偏移
     */
    private long computeScrollOffset() {
        // Converts the thumbnail list's scroll position into milliseconds. Each item stands for
        // maxCropDuration / THUNMB_COUNT = 30000 ms. Every child whose left edge is at or before
        // the 78dp margin adds one item. The first child past the margin steps back one item and
        // adds the pixels between the margin and the last counted left edge, scaled by
        // averageMsPX. Example: thumbIndex ends at 2, incompletePx 51 and averageMsPX 294 give 60000 +
        // 14994 = 74994 ms. If no child lies past the margin, there is no step back and
        // incompletePx stays 0.
        int thumbIndex = linearLayoutManager.findFirstVisibleItemPosition();
        // 78dp is the left edge of the range window, the same margin used by the item decoration.
        int remainPx = FileUtils.dipToPx(78f, getResources());
        int incompletePx = 0;
        int lastLeft = 0;
        int x;
        for(x = 0; x < thumbnailsRv.getChildCount(); x++) {
            View child = thumbnailsRv.getChildAt(x);
            int left = child.getLeft();
            if(left <= remainPx) {
                lastLeft = left;
                thumbIndex++;
            } else{
                incompletePx = remainPx - lastLeft;
                thumbIndex--;
                break;
            }
        }
        long min = (long) (thumbIndex * (maxCropDuration/THUNMB_COUNT));
        long dx = (long) (incompletePx * averageMsPX);
        return min + dx;
    }

    private void scrollToTime(long progress) {
        // Works the other way from computeScrollOffset. Progress 400000 gives two full spans (12
        // items) and a 40000 ms rest, which is 136 px at 0.0034 px per ms. With 102 px items that
        // is 1 more item plus 34 px, so item 13 is placed at 78dp - 34 px.
        seekPending = true;
        long in = progress / maxCropDuration;
        long timeInN = progress % maxCropDuration;
        // Takes the first child's width as the item width, so the list needs at least one laid-out
        // child.
        int itemWidth = thumbnailsRv.getChildAt(0).getWidth();
        long timeInProgress = ((long) (timeInN * averageMspx));
        long scrollItem = in * THUNMB_COUNT + timeInProgress / itemWidth;
        int scrollPx = (int) (timeInProgress % itemWidth);
        int remainedPos = FileUtils.dipToPx(78f, getResources());
        linearLayoutManager.scrollToPositionWithOffset((int) scrollItem, remainedPos - scrollPx);
    }

    /**
     * Called by the range bar with window-relative values. It rebuilds the crop range from them
     * and keeps playback and the side views in step.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeChanged(RangeSeekBar bar, long leftProgress, long rightProgress, int action, boolean isRight, RangeSeekBar.Thumb pressedThumb) {
            System.out.println("Debug-F: pressedThumb = " + pressedThumb);
            // Each one-time hint goes away when its own thumb is pressed.
            if(leftView!=null&&leftView.getVisibility()==View.VISIBLE&&pressedThumb== RangeSeekBar.Thumb.MIN)
                leftView.setVisibility(View.GONE);
            if(rightView!=null&&rightView.getVisibility()==View.VISIBLE&&pressedThumb==RangeSeekBar.Thumb.MAX)
                rightView.setVisibility(View.GONE);

            // Left 20000 and right 140000 with scrollOffset 60000 give cropStart 80000, cropEnd
            // 200000 and cropDuration 120000.
            cropStart = leftProgress + scrollOffset;
            cropEnd = rightProgress + scrollOffset;
            cropDuration = cropEnd - cropStart;
            switch (action) {
                // Action 1 seeks to the start and schedules the label to hide. Action 2 seeks only
                // while the MIN thumb moves, and shows the selected length.
                case 1:
                    mVideoProgressTracker.seekTo((int) cropStart);
                    mHideHandler.sendEmptyMessageDelayed(0, 500);
                    break;
                case 2:
                    if (pressedThumb == RangeSeekBar.Thumb.MIN) {
                        mVideoProgressTracker.seekTo((cropStart));
                    }
                    //显示裁切范围
                    mTvSelectTime.setText(ScreenOrientationUtils.formatTime((int) cropDuration));
                    mTvSelectTime.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The side views follow the new range.
            updateRangeHandles();//更新裁剪框两侧宽度
        }

        @Override
        public void onPositionChanged(float v) {

        }
    };

    }
