/*
 * Plays a local video in a loop, lets the user pick a segment of at most three minutes over a
 * scrolling strip of thumbnails, cuts that segment to a project file and then opens
 * RecordActivity. onCreate reads the intent extras, sets up the player, the thumbnail adapter and
 * a ThumbnailGenerator, and sends a Volley GET for the first thumbnail's path to decide whether
 * thumbnails must be generated. When the player reports onPrepared, initRangeAndThumbnails sizes
 * the strip, adds a RangeSeekBar and seeds the selection. The scroll and range listeners keep
 * cropStart, cropEnd and cropDuration relative to the whole file, and onProgress loops playback
 * inside that window and moves a position marker. The cut runs on a background thread and posts
 * its outcome back to the UI thread.
 */
package com.brivanix.kuaiya.recordtool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivanix.kuaiya.PlaybackManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ThumbnailExtractor;
import com.brivanix.kuaiya.VideoTaskCallbacks;
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.adpt.ThumbnailAdapter;
import com.brivanix.kuaiya.data.VideoEditInfo;
import com.brivanix.kuaiya.es.ui.util.ScreenUtils;
import com.brivanix.kuaiya.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.recordtool.dialog.LoadingDialog;
import com.brivanix.kuaiya.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.remote.net.NetworkUtils;
import com.brivanix.kuaiya.thumbnail.ThumbnailGenerator;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.util.DimenUtils;
import com.brivanix.kuaiya.utils.TimeUtils;
import com.brivanix.kuaiya.video.VideoCallback;
import com.brivanix.kuaiya.view.RangeSeekBar;
import com.brivanix.kuaiya.view.SpacingItemDecoration;
import com.brivanix.library.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class CropActivity extends BaseActivity implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener, VideoCallback {
    /**
     * Static, so it is shared by every instance and outlives the activity; only an intent that
     * carries a "filePath" extra replaces it, and a launch without one reuses the previous file.
     */
    private static String filePath = null;
    private ThumbnailGenerator thumbnailLoader;
    /**
     * Remaining crop budget in milliseconds. onCreate resets it to 180000 when a new file arrives,
     * and each successful cut subtracts its duration. It sets playProgressBar's first maximum and
     * supplies the default cropDuration in initRangeAndThumbnails.
     */
    public static long maxCropDuration = 3 * 60 * 1000;

    FrameLayout rulerContainer;
    private Button cropButton;
    private SeekBar playProgressBar;
    private SeekBar totalSeekBar;
    private String sourceUrl;
    private FrameLayout cropTipsBound;
    private String outputPath;
    private ImageView startButton;
    private FrameLayout seekBarContainer;
    private TextView currentCropText;
    private TextView totalDurationText, cropDurationText;
    private TextView currentTimeText, totalTimeText;
    /**
     * User's play/pause choice, toggled by the start button; it gates the restart when scrolling
     * goes idle, the restart in onResume and the loop-back in onProgress.
     */
    private boolean playing = true;
    private RecordToolVideoPlayer videoPlayer;
    private ImageView leftGuide, rightGuide, fingerGuide;
    private ImageView positionIcon;
    private TextView centerTitle;

    private RecyclerView thumbnailList;
    private ThumbnailAdapter thumbnailAdapter;
    private LinearLayoutManager layoutManager;
    private PlaybackController playbackController;

    /**
     * Set in initRangeAndThumbnails as video duration divided by the full strip width; a 6-minute
     * video over a 1200 px strip gives 360000 / 1200 = 300 ms per px.
     */
    private float msPerPx; //每1px多少毫秒
    /**
     * Both are milliseconds from the start of the file: a range-bar value plus scrollBaseOffset.
     */
    private long cropStart, cropEnd;

    public LoadingDialog loadingDialog;
    private long cropDuration;
    private RangeSeekBar rangeSeekBar;

    /**
     * Static like filePath; when it is still null after reading the extras, onCreate closes the
     * activity.
     */
    private static RecordProjectManager.ProjectPath projectPath;

    private void initLayoutManager() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
    }

    /**
     * scrollBaseOffset is the file time at the left edge of the selection window, taken from
     * getCurrentOffsetTime; lastScrollOffset lets onScrolled skip callbacks that leave that time
     * unchanged.
     */
    private long lastScrollOffset = 0, scrollBaseOffset = 0;

    private final RecyclerView.OnScrollListener thumbnailScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Recomputed on every scroll callback, but the seek and seek-bar update below run only
            // when the offset really moved.
            scrollBaseOffset = getCurrentOffsetTime();
            if (lastScrollOffset != scrollBaseOffset) {
                lastScrollOffset = scrollBaseOffset;
                // With the range thumbs at 10000 and 70000 ms and an offset of 60000, the
                // selection becomes 70000 to 130000 ms of the file; cropDuration is left as it
                // was.
                cropStart = rangeSeekBar.getSelectedMinValue() + scrollBaseOffset; //计算左右两端对应的时间，这里是相对整个文件的时间
                cropEnd = rangeSeekBar.getSelectedMaxValue() + scrollBaseOffset;
                // The total seek bar mirrors the scroll offset, and its own listener turns that
                // progress into the currentCropText label.
                totalSeekBar.setProgress((int) scrollBaseOffset);
                playbackController.seekTo((int) cropStart);
                // After a scroll started by scrollToTime, the idle handler is run once directly so
                // playback resumes and visible thumbnails are queued; the flag is cleared first so
                // this happens only once per call.
                if (pendingScroll) {
                    pendingScroll = false;
                    this.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
                }
            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Playback restarts after scrolling only if the user has not paused it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && playing) {
                startPlayer();
            }
            // The two values returned here serve as the bounds of a subList of the adapter data;
            // the end is capped at the list size.
            int firstVisible = layoutManager.n();
            int lastVisible = layoutManager.o();
            List<VideoEditInfo> data = thumbnailAdapter.getData();
            List<VideoEditInfo> toLoadData = data.subList(firstVisible, Math.min(lastVisible + 1, data.size()));
            // Only the time values are passed to the generator, which matches them back to items
            // in onThumbnailReady.
            List<Long> toLoadData_re = new ArrayList<Long>();
            for (VideoEditInfo videoEditInfo : toLoadData) {
                toLoadData_re.add(videoEditInfo.time);
            }
            // Thumbnails are generated on the device only after the Volley probe has failed.
            if (!thumbnailsReady) {
                thumbnailLoader.generate(toLoadData_re);
            }
        }
    };
    /**
     * Starts true, so no generation is queued until loadThumbnails' error path sets it to false.
     */
    boolean thumbnailsReady = true; //指示缩略图是否准备完毕，true时不再生成缩略图

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue,
                                                long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            //移除新人指引
            System.out.println("Debug-F: pressedThumb = " + pressedThumb);
            // The guide views exist only after showFirstRecordGuide ran on a first launch, hence
            // the null checks; each guide disappears only when its own thumb is dragged.
            if (leftGuide != null && leftGuide.getVisibility() == View.VISIBLE && pressedThumb == RangeSeekBar.Thumb.MIN) {
                leftGuide.setVisibility(View.GONE);
            }
            if (rightGuide != null && rightGuide.getVisibility() == View.VISIBLE && pressedThumb == RangeSeekBar.Thumb.MAX) {
                rightGuide.setVisibility(View.GONE);
            }
            // Same formula as in the scroll listener, so both paths agree on what counts as file
            // time.
            cropStart = scrollBaseOffset + minValue; //计算左右两端对应的时间，这里是相对整个文件的时间
            cropEnd = scrollBaseOffset + maxValue;
            cropDuration = cropEnd - cropStart;
            // While a thumb is dragged the player seeks to that thumb so its frame shows; on
            // release it seeks back to the start so the preview plays the new selection from the
            // beginning. Other actions cause no seek.
            switch (action) {
                case MotionEvent.ACTION_UP:
                    playbackController.seekTo((int) cropStart);
                    break;
                case MotionEvent.ACTION_MOVE:
                    playbackController.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? cropStart : cropEnd));
                    break;
            }
        }

        @Override
        public void onProgressUpdate(float progressLen) {
        }
    };


    /**
     * Returns everything before the last dot: "/a/clip.mp4" becomes "/a/clip". A name with no dot
     * gives lastIndexOf -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private String stripExtension(String fileName) {
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /**
     * Zero-pads the index to six digits in the default locale, so 1 yields "/thunmb/000001".
     */
    private String formatThumbnailPath(int index) {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        return formatter.format("/thunmb/" + "%06d", index).toString();
    }

    /**
     * A non-null response marks thumbnails as ready; an error marks them as missing and queues
     * generation for the first items. The flag is pushed to the adapter in both cases.
     */
    private void loadThumbnails(String path) {
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            thumbnailsReady = true;
                            thumbnailAdapter.setThumbnailsReady(thumbnailsReady);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                thumbnailsReady = false;
                thumbnailAdapter.setThumbnailsReady(thumbnailsReady);
                List<Long> times = new ArrayList<Long>();
                List<VideoEditInfo> data = thumbnailAdapter.getData();
                // Caps the request at ten items, the same cap initRangeAndThumbnails uses. If the
                // error arrives before the adapter has items, nothing is queued here and
                // initRangeAndThumbnails queues them itself because the flag is false.
                for (int i = 0; i < data.size() && i < 10; i++) {
                    times.add(data.get(i).time);
                }
                if (!times.isEmpty()) {
                    thumbnailLoader.generate(times);
                }
            }
        });
        stringRequest.setTag("strReqGet");
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.add(stringRequest);
        queue.a();
    }

    private void checkNetwork() {
        // On no network a toast is shown and finish is requested; finish only schedules the close,
        // so onCreate still runs the rest of its setup afterwards.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_unavailabe, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkNetwork();
        StatusBarUtils.setStatusBarColor(this, "#080B1E");
        setContentView(R.layout.activity_crop);
        rulerContainer = findViewById(R.id.fl_ruler_container);
        thumbnailList = findViewById(R.id.thumbnails);
        startButton = (ImageView) findViewById(R.id.start);
        totalSeekBar = (SeekBar) findViewById(R.id.sb_total);
        cropButton = (Button) findViewById(R.id.cropBt);
        currentCropText = (TextView) findViewById(R.id.current_crop);
        totalDurationText = (TextView) findViewById(R.id.duration);
        cropDurationText = findViewById(R.id.tv_crop_duration);
        currentTimeText = findViewById(R.id.tv_time_current);
        totalTimeText = findViewById(R.id.tv_time_duration);
        centerTitle = (TextView) findViewById(R.id.center_title);
        centerTitle.setText(R.string.cut_video);
        findViewById(R.id.back).setOnClickListener(this);
        videoPlayer = (RecordToolVideoPlayer) findViewById(R.id.videoView);
        playProgressBar = videoPlayer.getProgressBar();
        startButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        // Stays disabled until initRangeAndThumbnails has built the range bar and set
        // cropDuration.
        cropButton.setEnabled(false);
        loadingDialog = new LoadingDialog(this, R.style.dm_full_screen_dialog);
        playProgressBar.setOnSeekBarChangeListener(CropActivity.this);
        playProgressBar.setPadding(0, 0, 0, 0);
        seekBarContainer = (FrameLayout) findViewById(R.id.ll_seek_bar);
        cropTipsBound = (FrameLayout) findViewById(R.id.crop_tips_bound);
        // Hidden here and handed to the range bar in initRangeAndThumbnails.
        cropTipsBound.setVisibility(View.INVISIBLE);
        positionIcon = (ImageView) findViewById(R.id.positionIcon);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            String _filePath = data.getString("filePath");
            // cropStart and cropDuration default to 0 when absent; a non-zero cropDuration makes
            // initRangeAndThumbnails restore that earlier selection instead of using the default.
            cropStart = data.getLong("cropStart");
            cropDuration = data.getLong("cropDuration");
            System.out.println("Debug-F: cropStart = " + cropStart);
            System.out.println("Debug-F: cropDuration = " + cropDuration);
            if (_filePath != null) {
                filePath = _filePath;
                // A new file gets a fresh project path. The whole extras bundle is kept on it so
                // the cut can write the chosen range back, and the budget returns to three
                // minutes.
                projectPath = new RecordProjectManager.ProjectPath(filePath);
                projectPath.prepare();
                projectPath.extras = data;
                maxCropDuration = 3 * 60 * 1000;
            } else {
                // Without a filePath, the static file and project from an earlier launch stay in
                // use, and the right-hand action shows the publish label.
                TextView ta = (TextView) findViewById(R.id.tv_right);
                ta.setText(R.string.publish_now);
                ta.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_action_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
        if (projectPath == null) {
            finish();
            return;
        }
        outputPath = projectPath.cropOutputPath;
        initLayoutManager();
        // Six thumbnails share the width between the 78 dp paddings on each side (2 × 78 = 156
        // dp); a 1080 px screen at density 3 gives (1080 − 468) / 6 = 102 px.
        final int itemWidth = (ScreenUtils.getScreenWidth(this) - DimenUtils.dpToPx(156f, getResources())) / 6;
        thumbnailAdapter = new ThumbnailAdapter(this, itemWidth, stripExtension(filePath));
        thumbnailList.setAdapter(thumbnailAdapter);
        // For "/a/clip.mp4" this requests "/a/clip/thunmb/000001".
        loadThumbnails(stripExtension(filePath) + formatThumbnailPath(1));
        Intent intent = getIntent();
        if (intent != null) {
            sourceUrl = intent.getStringExtra("sourceUrl");
        }
        if (TextUtils.isEmpty(sourceUrl)) {
            finish();
        }
        videoPlayer.setMkvMode(false);
        videoPlayer.setVideoPath(filePath);
        videoPlayer.getBackButton().setVisibility(View.GONE);
        videoPlayer.getStartButton().setVisibility(View.GONE);
        videoPlayer.getStartCenterButton().setVisibility(View.GONE);
        videoPlayer.setLooping(true);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setVideoAllCallBack(this);
        // Playback opens at the cropStart from the extras, or at 0 without one.
        videoPlayer.setSeekOnStart((int) cropStart);
        videoPlayer.setLockLand(true);
        videoPlayer.setRotateViewAuto(false);
        // The strip cannot be laid out until the duration is known, so that work waits for the
        // player's onPrepared callback.
        videoPlayer.startPlay();
        // Generated files go to the project's thumbnail directory. The listener gives the file to
        // the first item whose time matches; item times are stored in whole seconds.
        thumbnailLoader = new ThumbnailGenerator(filePath, projectPath.thumbnailDir, new ThumbnailGenerator.Listener() {
            @Override
            public void onThumbnailReady(int time, String filePath) {
                List<VideoEditInfo> data = thumbnailAdapter.getData();
                for (VideoEditInfo datum : data) {
                    if (datum.time == time) {
                        datum.path = filePath;
                        break;
                    }
                }
                thumbnailAdapter.e();
            }
        });
        // A provisional maximum; onProgress replaces it with cropDuration on each tick.
        playProgressBar.setMax((int) maxCropDuration);
        totalSeekBar.setEnabled(false);
        playbackController = new PlaybackController(this);
    }

    private void initRangeAndThumbnails() {
        currentCropText.setText("00:00");
        totalSeekBar.setEnabled(true);
        thumbnailList.a(thumbnailScrollListener);
        // The visible area between the two 78 dp paddings, the width the selection window maps
        // onto.
        thumbnailAreaWidth = ScreenUtils.getScreenWidth(this) - DimenUtils.dpToPx(156f, getResources());
        //s进行最长3分钟的处理
        long max = getVideoDuration();
        int totalCount = 6;
        int finalWidth = thumbnailAreaWidth;
        boolean createRangeSeekBar3Minutes = false;
        // Up to three minutes the strip holds six items across the visible area; beyond that the
        // count grows in proportion, so 4.5 minutes gives 9 items and the strip becomes 9/6 of the
        // visible width.
        if (max <= 3 * 60 * 1000) {
            //使用默认值
        } else {
            //超过三分钟，几个缩略图对应试图范围取决于最大宽度
            totalCount = (int) ((1.0f * max / (3 * 60 * 1000)) * 6); //例如视频是6分钟，则共需要12个缩略图
            finalWidth = thumbnailAreaWidth / 6 * totalCount;
            createRangeSeekBar3Minutes = true;
        }
        thumbnailList.a(new SpacingItemDecoration(DimenUtils.dpToPx(78f, getResources()), totalCount));
        // The range bar never spans more than 180000 ms, so for long videos the strip's scroll
        // offset supplies the rest of the file position.
        if (createRangeSeekBar3Minutes) {
            //如果长度超过3分钟
            rangeSeekBar = new RangeSeekBar(this, 0L, 3 * 60 * 1000L);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(3 * 60 * 1000L);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, max);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(max);
        }
        // 20000 ms is passed to setMin_cut_time.
        rangeSeekBar.setMin_cut_time(20 * 1000L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
        rangeSeekBar.setTipsBound(cropTipsBound);
        seekBarContainer.addView(rangeSeekBar);
        msPerPx = 1f * getVideoDuration() / finalWidth * 1f;
        // Spacing between item times. For a 3-minute video with 6 items it is 180000 / 5 = 36000,
        // giving times 0, 36, 72, 108, 144 and 180 s; a 6-minute video with 12 items gives 32727
        // ms, so 0, 32, 65 and so on up to 359 s.
        long rangeAmount = (max - 0) / (totalCount - 1);

        List<Long> thumbnailTimeList = new ArrayList<Long>();
        for (int i = 0; i < totalCount; i++) {
            // Only the first ten times are queued now; later items are requested when the scroll
            // state changes.
            if (i < 10) {
                thumbnailTimeList.add((i * rangeAmount + 0L) / 1000);
            }
            thumbnailAdapter.addItem(new VideoEditInfo((i * rangeAmount + 0L) / 1000));
        }
        if (!thumbnailsReady) {
            thumbnailLoader.generate((thumbnailTimeList));
        }

        // The selection starts as the whole window, 180000 ms or the full video if shorter.
        if (createRangeSeekBar3Minutes) {
            cropEnd = 3 * 60 * 1000L;
        } else {
            cropEnd = max;
        }
        // Pixels per millisecond of the window. For a 600 px area and a window of 180000 ms that
        // is about 0.0033; it places the marker in onProgress and converts time to pixels in
        // scrollToTime.
        pxPerMs = 1.0f * thumbnailAreaWidth / cropEnd;
        totalSeekBar.setMax(getVideoDuration());
        totalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentCropText.setText(TimeUtils.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (fingerGuide != null && fingerGuide.getVisibility() == View.VISIBLE)
                    fingerGuide.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position on release scrolls the strip; dragging just updates the
                // label.
                scrollToTime(seekBar.getProgress());
            }
        });
        int maxCropDurationInt = (int) maxCropDuration;
        // With no earlier selection, the duration is the budget capped by the video length: a
        // budget of 180000 and a 120000 ms video give 120000.
        if (cropDuration == 0) {
            cropDuration = maxCropDurationInt >= getVideoDuration() ? getVideoDuration() : maxCropDurationInt;
        } else {
            // Scrolls the strip so the earlier start lies at the window's left edge; cropStart
            // 90000 at 300 ms per px scrolls 300 px.
            thumbnailList.scrollBy((int) (cropStart / msPerPx), 0); //动态调节左侧缩略图
            // Converts the range bar's two thumb paddings from pixels to milliseconds so the
            // restored right thumb lands at the earlier duration.
            long offset = (long) (rangeSeekBar.thumbPadding * 2 / pxPerMs);
            System.out.println("Debug-F: thubnailcount = " + totalCount + " averageMspx " + msPerPx
                    + " (int)(leftProgress / averageMsPx )" + (int) (cropStart / msPerPx) + " offset = " + offset);
            rangeSeekBar.setSelectedMaxValue(offset + cropDuration);
        }
        cropButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PlaybackManager is told about each lifecycle change before the player resumes.
        PlaybackManager.onActivityResume(this);
        videoPlayer.resumeVideo();
        if (playing) {
            startPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlaybackManager.onActivityDestroy(this);
        thumbnailList.b(thumbnailScrollListener);
        // The generator exists only if onCreate got past the project checks.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlaybackManager.onActivityPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // Resuming first seeks to cropStart so playback restarts at the selection start,
                // and shows the marker that pausePlayer hid.
                if (playing) {
                    playing = false;
                    pausePlayer();
                } else {
                    playing = true;
                    playbackController.seekTo(cropStart);
                    startPlayer();
                    positionIcon.setVisibility(View.VISIBLE);
                }
                updatePlayButton();
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.cropBt:
                // The dialog stays open until the cut reports progress or an error.
                loadingDialog.show();
                PlaybackManager.getInstance(this).pause();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any earlier output at the same path is deleted before the cut writes a
                        // new one.
                        File file = new File(outputPath);
                        if (file != null) {
                            file.delete();
                        }
                        ThumbnailExtractor.cutVideo(filePath, outputPath, cropStart, cropDuration, new VideoTaskCallbacks.ProgressListener() {
                            // Belongs to this listener, so each cut handles its first progress
                            // report once.
                            private boolean handled = false;

                            @Override
                            public void onProgress(final int code) {
                                // Callbacks arrive off the main thread, so dialog and activity
                                // work is posted to it. Only the first onProgress call runs this block.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handled) {
                                            return;
                                        }
                                        handled = true;
                                        // The chosen range is written into the bundle kept on
                                        // projectPath, so it travels with the "path" extra to
                                        // RecordActivity.
                                        projectPath.extras.putLong("cropStart", cropStart);
                                        projectPath.extras.putLong("cropDuration", cropDuration);
                                        loadingDialog.dismiss();
                                        // Shrinks the shared budget: 180000 − 60000 leaves 120000
                                        // ms for the next crop in this process, until a new
                                        // filePath resets it.
                                        maxCropDuration -= cropDuration;
                                        Intent intent = new Intent(CropActivity.this, RecordActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("cropFile", outputPath);
                                        intent.putExtra("path", projectPath);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                            }

                            @Override
                            public void onError(float code) {
                                // On failure the budget and extras stay unchanged, and the user
                                // can try again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                        Toast.makeText(CropActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFileReady(String filePath) {

                            }
                        });
                    }
                }).start();
                break;
        }
    }


    private void updatePlayButton() {
        if (playing) {
            startButton.setImageResource(R.drawable.jc_click_pause_selector);
        } else {
            startButton.setImageResource(R.drawable.jc_click_play_selector);
        }
    }

    /**
     * Returns 0 if the shared player throws IllegalStateException, for example when it is asked
     * before it is ready.
     */
    public int getVideoDuration() {
        int duration = 0;
        try {
            duration = PlaybackManager.getInstance(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return duration;
    }


    @Override
    public void onPrepared(String objects, Object... objects1) {
        // Runs the player's own prepared handling first, then builds the strip that depends on the
        // duration, then the guides whose views the listeners check.
        videoPlayer.onVideoPrepared();
        positionIcon.setVisibility(View.VISIBLE);
        initRangeAndThumbnails();
        showFirstRecordGuide();
        totalDurationText.setText(TimeUtils.formatTime(getVideoDuration()));
    }

    /**
     * The remaining VideoCallback hooks need nothing here.
     */
    @Override
    public void onStartClick(String objects, Object... objects1) {

    }

    @Override
    public void onStartErrorClick(String objects, Object... objects1) {

    }

    @Override
    public void onStopClick(String objects, Object... objects1) {

    }

    @Override
    public void onStopFullscreenClick(String objects, Object... objects1) {

    }

    @Override
    public void onResumeClick(String objects, Object... objects1) {

    }

    @Override
    public void onResumeFullscreenClick(String objects, Object... objects1) {

    }

    @Override
    public void onSeekBarClick(String objects, Object... objects1) {

    }

    @Override
    public void onSeekBarFullscreenClick(String objects, Object... objects1) {

    }

    @Override
    public void onAutoComplete(String objects, Object... objects1) {

    }

    @Override
    public void onEnterFullscreen(String objects, Object... objects1) {

    }

    @Override
    public void onQuitFullscreen(String objects, Object... objects1) {

    }

    @Override
    public void onQuitSmallWindow(String objects, Object... objects1) {

    }

    @Override
    public void onEnterSmallWindow(String objects, Object... objects1) {

    }

    @Override
    public void onTouchSeekVolume(String objects, Object... objects1) {

    }

    @Override
    public void onTouchSeekPosition(String objects, Object... objects1) {

    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 2.625 is 13.125 + 0.5, which truncates to 13.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    @Override
    public void onProgress(int progress, String objects, Object... objects1) {
        // Elapsed time in the selection is this position minus cropStart; at or past cropDuration,
        // playback jumps back to the start, so 130000 with a start of 70000 and a duration of
        // 60000 loops to 70000.
        int currentPosition = playbackController.getCurrentPosition();

        if ((currentPosition - cropStart) >= cropDuration && cropDuration != 0 && playing) {
            playbackController.seekTo(cropStart);
        }
        playProgressBar.setMax((int) cropDuration);
        cropDurationText.setText(TimeUtils.formatTime((int) (cropDuration)));
        totalTimeText.setText(TimeUtils.formatTime((int) (cropDuration)));
        currentTimeText.setText(TimeUtils.formatTime((int) (currentPosition - cropStart)));
        // A zero offset is not pushed to the progress bar, so it keeps its previous value at that
        // point.
        int progress_re = (int) (currentPosition - cropStart);
        if (progress_re != 0) {
            playProgressBar.setProgress(progress_re);
        }
        int leftMargin;
        if (cropDuration > 1000 * 60) {
            float padding = DimenUtils.dpToPx(78f, getResources());
            // The marker sits at the window's left padding plus the time since the window's left
            // edge in pixels: 40000 ms at 0.0033 px per ms is about 133 px right of the padding.
            leftMargin = (int) ((currentPosition - scrollBaseOffset) * pxPerMs + padding);
        } else {
            float padding = DimenUtils.dpToPx(78f, getResources());
            // For selections of 60 s or less, the icon is moved left by 626000 / cropDuration px.
            // For example, 20000 ms gives 31 px and 60000 ms gives 10 px. This uses long division,
            // so a cropDuration of zero gives no shift.
            leftMargin = (int) ((currentPosition - scrollBaseOffset) * pxPerMs + padding - (cropDuration != 0 ? 1 * 626000 / cropDuration : 0));
        }

        WindowManager wm = (WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Clamps the marker to between 78 dp + 5 dp from the left and the same distance from the
        // right edge of the screen.
        if (leftMargin <= (DimenUtils.dpToPx(78f, getResources()) + dpToPx(5))) {
            leftMargin = DimenUtils.dpToPx(78F, getResources()) + dpToPx(5);
        }
        if (leftMargin >= (screenWidth - DimenUtils.dpToPx(78f, getResources()) - dpToPx(5))) {
            leftMargin = screenWidth - DimenUtils.dpToPx(78f, getResources()) - dpToPx(5);
        }
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        params.leftMargin = leftMargin;
        positionIcon.setLayoutParams(params);
    }

    @Override
    public void onCompletion() {
        playbackController.handleCompletion();
    }

    /**
     * 播放Video
     */
    private void startPlayer() {
        // Goes through the shared PlaybackManager and does no seek; callers that need a position
        // seek first.
        PlaybackManager.getInstance(this).start();
    }

    /**
     * 暂停播放video
     */
    private void pausePlayer() {
        // Pauses only if the player is playing, and hides the marker until play is pressed again.
        if (PlaybackManager.getInstance(this).isPlaying()) {
            PlaybackManager.getInstance(this).pause();
        }
        if (positionIcon.getVisibility() == View.VISIBLE) {
            positionIcon.setVisibility(View.GONE);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This bar's progress counts from cropStart, its maximum being cropDuration, so 15000 on
        // the bar seeks to 85000 when the selection starts at 70000.
        int progress = seekBar.getProgress();
        playbackController.seekTo((long) progress + cropStart);
    }


    //以下是滑动相关的代码
    private int thumbnailAreaWidth;
    /**
     * Set in initRangeAndThumbnails from the visible width and the initial cropEnd.
     */
    private float pxPerMs;

    private long getCurrentOffsetTime() {
        // The count starts from the layout manager's n value and grows by one for each child whose
        // left edge is at or before the 78 dp line; the first child past that line stops the walk.
        // The count then steps back one, and width becomes the part of the previous child already
        // past the line. Starting at 2 with children at −50, 150 and 350 px and the line at 234 px
        // gives 3 × 30000 + 84 × msPerPx; at 300 ms per px that is 115200 ms. If no child passes
        // the line, width stays 0.
        int positionOfRecyclerView = layoutManager.n();
        int fixX = DimenUtils.dpToPx(78f, getResources());
        int left = 0, width = 0, position = 0;
        for (int i = 0; i < thumbnailList.getChildCount(); ++i) {
            left = thumbnailList.getChildAt(i).getLeft();
            if (left > fixX) {
                width = fixX - position;
                positionOfRecyclerView--;
                break;
            } else {
                position = left;
            }
            positionOfRecyclerView++;
        }
        // Each index counts as 30000 ms, so six items make up the 180000 ms window.
        long time = positionOfRecyclerView * 30000L;
        time += (long) (width * msPerPx);
        return time;
    }

    private boolean pendingScroll = false;

    /**
     * 将缩略图列表滚动到指定时间对应的位置
     *
     * @param time 相对整个文件的时间（毫秒）
     */
    private void scrollToTime(long time) {
        // Makes the next onScrolled run the idle handler once this programmatic scroll moves the
        // strip.
        pendingScroll = true;
        // Splits the time into whole 180000 ms windows of six items each and a remainder turned
        // into pixels. At 200000 ms, 0.0033 px per ms and a 100 px item width, that is one window
        // and 66 px, so index 6 is passed with the 78 dp padding minus 66 px.
        long positionDiff = time / (30000 * 6);
        long remainder = time % (30000 * 6);
        // Needs at least one laid-out child to read the item width.
        int itemWidth = thumbnailList.getChildAt(0).getWidth();
        long offset = (long) (remainder * pxPerMs);
        long positionFinal = positionDiff * 6 + offset / itemWidth;
        int offsetFinal = (int) (offset % itemWidth);
        int paddingOfCalculated = DimenUtils.dpToPx(78f, getResources());
        layoutManager.b((int) positionFinal, paddingOfCalculated - offsetFinal);
    }

    private void showFirstRecordGuide() {
        // The flag is cleared before the guides are shown, so they appear only on the first launch
        // that reaches onPrepared; the guide views are looked up only here.
        boolean firstRecord = PreferenceUtils.getBoolean(this, null, "is_first_record", true);
        if (firstRecord) {
            //显示新人指引
            PreferenceUtils.putBoolean(this, null, "is_first_record", false);
            leftGuide = (ImageView) findViewById(R.id.left_view);
            leftGuide.setVisibility(View.VISIBLE);
            rightGuide = (ImageView) findViewById(R.id.right_view);
            rightGuide.setVisibility(View.VISIBLE);
            fingerGuide = (ImageView) findViewById(R.id.record_finger_down);
            fingerGuide.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition, including the
        // early closes in onCreate.
        overridePendingTransition(0, 0);
    }
}
