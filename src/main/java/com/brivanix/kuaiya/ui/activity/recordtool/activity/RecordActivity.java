/*
 * Records camera clips over a source video that plays muted, then merges the clips and previews
 * the result before handing the project to PublishActivity. A record tap starts a three-second
 * countdown. The countdown then starts a numbered camera segment on the CameraRecorder executor. A
 * second tap, or the source reaching its end, runs endRecordTouch, which stops the segment after
 * 1.5 s and merges it through FfmpegHelper. On success loadVideo switches the screen into preview
 * mode. segmentTracker and recordProgressView must stay in step: each segment is added to both and
 * removed from both by resetProgress. Work moves between the UI thread, the recorder executor and
 * a HandlerThread, so UI changes are posted back with runOnUiThread.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.Callbacks;
import com.brivanix.kuaiya.FfmpegHelper;
import com.brivanix.kuaiya.ProgressCallback;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.thumb.ThumbLoader;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.AudioEncoder2;
import com.brivanix.kuaiya.ui.activity.recordtool.GLRecordRenderer;
import com.brivanix.kuaiya.ui.activity.recordtool.GifFrameSaver;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordProgress;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordTimeView;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordWaveView;
import com.brivanix.kuaiya.ui.activity.recordtool.camera.CameraRecorder;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundDatabase;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundModel;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundSegment;
import com.brivanix.kuaiya.ui.activity.recordtool.adapter.SoundListAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.OnSoundChosenListener;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.TextureStateListener;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;
import com.brivanix.kuaiya.utils.SegmentList;
import com.brivanix.library.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends BaseWhiteActivity implements View.OnClickListener, RecordToolVideoPlayer.RecordCallback, OnSoundChosenListener, TextureStateListener {
    public static int lastMode = 0;
    /**
     * Counts thumbnails delivered so far; it selects which of the ten image views receives the
     * next one and is reset to 0 in onCreate before the loader is built.
     */
    int imageIndex = 0;
    /**
     * Holds its TextView weakly; message 0 makes the view INVISIBLE, so it keeps its layout space.
     * Used to hide the seek-time label 300 ms after a drag ends.
     */
    private static class HideViewHandler extends WeakHandler<TextView> {
        public HideViewHandler(TextView ref) {
            super(ref);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    TextView ref = getOwner();
                    if(ref != null) {
                        ref.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }
    /**
     * Sensor orientation in degrees from getCameraOrientation; fed to glRenderer.setRatio and to
     * CameraRecorder.startRecording for each new segment.
     */
    float cameraOrientation;
    private RecordVideoPlayer videoPlayer;
    private ImageView switchCameraButton;
    TextView countdownText;
    private TextView currentTimeText;
    private TextView seekTimeText;
    private TextView completeButton;
    private HideViewHandler seekTimeHandler;
    /**
     * Keeps each segment as left and right marks on a 0–1000 scale of the source duration (see
     * calcProgressMark), keyed by recordIndex.
     */
    private RecordProgress recordProgressView;
    private View deleteLayout;
    private ImageView goBackButton;
    /**
     * Source video played under the recording; it is also reloaded when a merge fails or no
     * segments remain.
     */
    private String cropFilePath;
    private ImageView removeLastButton;
    private View playLayout;
    private ImageView playButton;
    private ImageView recordButton;
    private View thumbsView;
    private LinearLayout beforeSoundLayout;
    private TextView playLabel;
    private LinearLayout soundLayout;
    private ImageView changeSoundButton;
    private RecyclerView soundListView;
    /**
     * Started together with each camera segment in startRecording.
     */
    private GifFrameSaver frameMerger;
    private ImageView annulusButton;
    private RecordWaveView waveView;

    /**
     * Drops the newest segment from both segmentTracker and the progress view, so the two lists
     * stay the same length. onRecordStopped uses it to undo the segment that stopRecording has
     * just added. Then it releases the player and refreshes the time bar.
     */
    protected void resetProgress() {
        segmentTracker.removeLast();
        recordProgressView.removeLastRecord();
        videoPlayer.releasePlayer();

        updateRecordData();
        // With no segments left the title returns to its ready-to-record text.
        if(recordProgressView.getProgressArray().size() == 0) {
            centerTitle.setText(R.string.record_ready_record);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Debug-Fr: onResuem");
        // The camera preview runs only outside preview mode; in preview mode the surface shows the
        // merged video instead.
        if (!previewMode && glRenderer != null) {
            CameraRecorder.getInstance().startPreview(glRenderer.createPrograms(), cameraFacing, glRenderer);
            CameraRecorder.getInstance().setPaused(false);
        }
        // complete_ok sets resumeHandled before opening PublishActivity, so the first onResume
        // after returning skips resumeAll once; the flag is then cleared for later resumes.
        if (!resumeHandled) {
            AppContextHolder.resumeAll(this);
        }
        resumeHandled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished segment is finished before the preview is stopped.
        if (isRecording) {
            CameraRecorder.getInstance().finishRecording();
        }
        CameraRecorder.getInstance().stopPreview();
        AppContextHolder.onDestroy(this);
        thumbnailExtractor.clearThumbs();
        // Quitting the looper drops the delayed tasks posted in onPrepared, including the volume
        // restore, so restoreMusicVolume is called directly to undo the mute from onCreate.
        ffmpegThread.quit();
        restoreMusicVolume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview mode never started the camera, so only record mode stops and pauses it here.
        if (!previewMode) {
            CameraRecorder.getInstance().stopPreview();
            CameraRecorder.getInstance().setPaused(true);
        }
        System.out.println("Debug-Fr: onPause");
        AppContextHolder.pauseAll(this);
    }
    public void checkPermissions() {
        // Runtime permissions exist from API 23. The missing permissions are requested together,
        // with request code 1.
        if (Integer.parseInt(Build.VERSION.SDK) >= 23) {
            List<String> missing = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");

            } else {
                missing.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");

            } else {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");

            } else {
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only the missing permissions are requested, all in a single request.
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), 1);
            }
        }
    }
    /**
     * Builds ten evenly spaced timestamps in whole seconds and hands them to thumbnailExtractor.
     * Example: a 95000 ms duration gives step 95000/1000/10 = 9 after integer division, so 0, 9,
     * …, 81. A zero duration makes every timestamp 0.
     */
    public void loadThumbnails() {
        List<Long> timestamps = new ArrayList<>();
        long step = getTotalDuration() / 1000 / 10;
        for (int i = 0 ; i < 10; ++i) {
            timestamps.add((long)(i * step));
        }
        thumbnailExtractor.removeThumbs(timestamps);
    }

    /**
     * Toggles facing between 0 and 1, restarts the preview on that camera, then refreshes the
     * renderer's ratio and raw texture for the new sensor orientation.
     */
    private void switchCamera() {
        cameraFacing = (cameraFacing + 1) % 2;
        CameraRecorder.getInstance().stopPreview();
        CameraRecorder.getInstance().startPreview(glRenderer.createPrograms(), cameraFacing, glRenderer);
        cameraOrientation = getCameraOrientation(cameraFacing);
        if (cameraOrientation >= 0) {
            glRenderer.setRatio(cameraOrientation);
        }
        glRenderer.readRawText(cameraFacing);
    }

    private void updatePreview() {
        if (previewMode) {
        }
    }

    public static int cameraFacing = 1;
    /**
     * Preview mode shows recorded output: the camera switch is hidden, the go-back button becomes
     * clickable and the renderer is set swapped. Record mode hides the delete controls and
     * disables go-back. The player receives the same flag in both cases.
     */
    public void setPreviewMode(boolean p) {
        previewMode = p;
        if (previewMode) {
            switchCameraButton.setVisibility(View.INVISIBLE);
            // When segments exist the delete controls appear; when none exist the complete button
            // is hidden instead.
            if(segmentTracker.count > 0)
                deleteLayout.setVisibility(View.VISIBLE);
            else
                completeButton.setVisibility(View.INVISIBLE);
            goBackButton.setClickable(true);
            glRenderer.setSwapped(true);
        } else {
            deleteLayout.setVisibility(View.INVISIBLE);
            goBackButton.setClickable(false);
        }
        videoPlayer.setPreviewMode(previewMode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a "path" extra, because the next line dereferences it.
        projectPath = getIntent().getParcelableExtra("path");
        cropFilePath = projectPath.videoPath;
        // Merged output of all segments; mergeRecords deletes this file before every merge.
        finalMergePath = projectPath.rootDir + File.separator + "finalMerge.mkv";
        StatusBarUtils.setStatusBarColor(this, "#080B1E");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_record);
        // Facing is static, so it is reset to 1 on every creation rather than kept from an earlier
        // instance.
        cameraFacing = 1;
        videoPlayer = (RecordVideoPlayer)findViewById(R.id.videoView);
        recordButton = (ImageView)findViewById(R.id.record);
        playLayout = findViewById(R.id.layout_play);
        playButton = (ImageView)findViewById(R.id.imageview_play);
        playButton.setOnClickListener(this);
        playLabel = (TextView)findViewById(R.id.tv_play);
        deleteLayout = findViewById(R.id.layout_delete);
        goBackButton = (ImageView)findViewById(R.id.imageview_goback);
        goBackButton.setOnClickListener(this);
        countdownText = (TextView)findViewById(R.id.countText);
        removeLastButton = (ImageView)findViewById(R.id.remove_last);
        recordTipsText = (TextView)findViewById(R.id.record_tips);
        annulusButton = (ImageView)findViewById(R.id.annulus);
        annulusButton.setOnClickListener(this);
        videoParentLayout = (FrameLayout)findViewById(R.id.videoParent);
        segmentTracker = new SegmentList();
        recordProgressView = (RecordProgress)findViewById(R.id.recordProgress);
        beforeRecordLayout = (RelativeLayout)findViewById(R.id.beforeRecord);
        switchCameraButton = (ImageView)findViewById(R.id.switchCamera);
        totalDurationText = (TextView)findViewById(R.id.tv_all_duration);
        centerTitle = (TextView)findViewById(R.id.center_title);
        centerTitle.setText(R.string.record_ready_record);
        currentTimeText = (TextView)findViewById(R.id.tv_current_time);
        seekTimeText = (TextView)findViewById(R.id.tv_seek_time);
        seekTimeHandler = new HideViewHandler(seekTimeText);
        recordTimer = (Chronometer)findViewById(R.id.record_timer);
        recordTimerLayout = (LinearLayout)findViewById(R.id.ll_record);
        thumbsView = findViewById(R.id.thumbs);
        completeButton = (TextView)findViewById(R.id.complete_ok);
        completeButton.setOnClickListener(this);
        recordButton.setImageResource(R.drawable.record_lz_start);
        removeLastButton.setOnClickListener(this);
        removeLastButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        System.out.println("Debug-F: mWidthPixel = " + screenWidth);
        // Must exist before setPlayerRender, setCallback and GifFrameSaver below, which all use
        // it.
        glRenderer = new GLRecordRenderer(this, videoPlayer);
        beforeRecordLayout.setVisibility(View.VISIBLE);
        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A "cropFile" extra takes the place of the projectPath.videoPath set above.
                cropFilePath = extras.getString("cropFile", cropFilePath);
                fileName = extras.getString("fname");
                recordId = extras.getString("rid");
            }
        }
        beforeSoundLayout = (LinearLayout)findViewById(R.id.before_sound);
        beforeSoundLayout.setVisibility(View.INVISIBLE);
        // Sound-effect controls are wired only when this preference is on; otherwise soundLayout
        // and changeSoundButton stay null and their click cases are never reachable. The adapter
        // reports picks back through onSoundChosen.
        if(PreferenceUtils.getBoolean(this, null, "is_open_sound_record", false)) {
            beforeSoundLayout.setVisibility(View.VISIBLE);
            soundListView = (RecyclerView)findViewById(R.id.sound_list);
            soundLayout = (LinearLayout)findViewById(R.id.sound_linear);
            changeSoundButton = (ImageView)findViewById(R.id.change_sound);
            changeSoundButton.setOnClickListener(this);
            soundLayout.setOnClickListener(this);
            soundManager = SoundDatabase.getInstance();
            SoundListAdapter adapter = new SoundListAdapter(soundManager.queryAll(), this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            soundListView.setLayoutManager(layoutManager);
            SoundListAdapter.ItemSpacingDecoration itemSpacingDecoration = new SoundListAdapter.ItemSpacingDecoration(64);
            soundListView.addItemDecoration(itemSpacingDecoration);
            soundListView.setAdapter(adapter);
        }
        setPreviewMode(false);
        // Background looper that onPrepared uses for its delayed pause and volume restore; it is
        // quit in onDestroy.
        ffmpegThread = new HandlerThread("ffmpeg_thread");
        ffmpegThread.start();
        ffmpegHandler = new Handler(ffmpegThread.getLooper());
        checkPermissions();
        glRenderer.setCallback(this);
        recordButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        // The player's own progress bar; it is disabled while a segment records and enabled again
        // when recording stops.
        recordTimeView = (RecordTimeView)videoPlayer.getProgressBar();
        videoPlayer.setOnProgressChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps seek progress 0–100 to a time and an x position. Example: total 60000 ms at
                // progress 25 gives 15000 ms; with a 1080 px screen the label is centred at 270
                // px, minus half its width.
                int total = getTotalDuration();
                int duration = (int)(total * progress / 100.0f);
                currentTimeText.setText(ScreenOrientationUtils.formatTime(duration));
                LinearLayout.LayoutParams  params= (LinearLayout.LayoutParams) currentTimeText.getLayoutParams();
                params.leftMargin = (int)(ScreenInfo.getInstance().screenWidth / 100.0f * progress) - currentTimeText.getWidth() / 2;
                // The margin is clamped so the label stays within 0 and screenWidth minus its
                // width.
                if (params.leftMargin < 0) params.leftMargin = 0;
                if (params.leftMargin + currentTimeText.getWidth() > ScreenInfo.getInstance().screenWidth) params.leftMargin =
                        ScreenInfo.getInstance().screenWidth  - currentTimeText.getWidth();
                currentTimeText.setLayoutParams(params);
                // Only drags by the user show the large seek label; onStopTrackingTouch hides it
                // again 300 ms later.
                if (fromUser) {
                    seekTimeText.setText(ScreenOrientationUtils.formatTime(duration));
                    seekTimeText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTimeHandler.sendEmptyMessageDelayed(0, 300);
            }
        });
        waveView = (RecordWaveView)findViewById(R.id.record_waveview);
        videoPlayer.setMkvMode(1);
        videoPlayer.setVideoSource(cropFilePath, new Object[0]);
        videoPlayer.getBackButton().setVisibility(View.GONE);
        videoPlayer.getStartButton().setVisibility(View.GONE);
        videoPlayer.getStartCenterButton().setVisibility(View.GONE);
        // Player type 2 plays once, and onAutoComplete restarts it; any other type loops.
        if(videoPlayer.getPlayerType() == 2) {
            videoPlayer.setLooping(false);
        } else {
            videoPlayer.setLooping(true);
        }
        videoPlayer.setPreviewMode(false);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setVideoAllCallBack(this);
        videoPlayer.setLockLand(true);
        videoPlayer.setRotateViewAuto(false);
        videoPlayer.setPendingRecordSync(true);
        videoPlayer.setPlayerRender(glRenderer);
        videoPlayer.setMuted(true);
        // Mute the music stream while the player starts; restored in onPrepared
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // The previous music volume is kept for restoreMusicVolume; -1 means nothing is
            // pending.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        videoPlayer.startPlayback();
        imageIndex = 0;
        // Thumbnails fill img1 to img10 in arrival order, and the position argument is not used.
        // From the eleventh callback on, no view matches, so further thumbnails are dropped.
        thumbnailExtractor = new ThumbLoader(cropFilePath, projectPath.ctDir, new ThumbLoader.ThumbListener() {
            @Override
            public void onThumbReady(int position, final String path) {
                ImageView imageView = null;
                switch (imageIndex) {
                    case 0:
                        imageView = (ImageView)findViewById(R.id.img1);
                        break;
                    case 1:
                        imageView = (ImageView)findViewById(R.id.img2);
                        break;
                    case 2:
                        imageView = (ImageView)findViewById(R.id.img3);
                        break;
                    case 3:
                        imageView = (ImageView)findViewById(R.id.img4);
                        break;
                    case 4:
                        imageView = (ImageView)findViewById(R.id.img5);
                        break;
                    case 5:
                        imageView = (ImageView)findViewById(R.id.img6);
                        break;
                    case 6:
                        imageView = (ImageView)findViewById(R.id.img7);
                        break;
                    case 7:
                        imageView = (ImageView)findViewById(R.id.img8);
                        break;
                    case 8:
                        imageView = (ImageView)findViewById(R.id.img9);
                        break;
                    case 9:
                        imageView = (ImageView)findViewById(R.id.img10);
                        break;
                }
                // Incremented before loading, so the error log reports a 1-based count.
                imageIndex++;
                if (imageView != null) {
                    try {
                        Glide.with(RecordActivity.this).load("file://" + path).into(imageView);
                    } catch (Exception e) {
                        Log.e("Debug-F", " load filed index =  " + imageIndex);
                    }
                }
            }
        });
        frameMerger = new GifFrameSaver(glRenderer, projectPath.gifDir);
        // Analytics event carrying the file name and record id; a JSONException only prints a
        // stack trace.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", fileName);
            jsonObject.put("id", recordId);
            EventFlowManager.recordEventWithMemo(this, "QJ-150-0006", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes the project, a display name ("fname", falling back to "desc"), the duration, the ring
     * size flag and the player's video info list to PublishActivity. The activity starts only in
     * preview mode.
     */
    private void publishVideo() {
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra("path", projectPath);
        String name = "";
        if (getIntent() != null) {
            Bundle data = getIntent().getExtras();
            name = data.getString("fname");
            if (TextUtils.isEmpty(name)) {
                name = data.getString("desc");
            }
        }
        intent.putExtra("name", name);
        intent.putExtra("duration", getTotalDuration());
        intent.putExtra("big", isBig);
        intent.putExtra("miniInfos", AppContextHolder.getPlayer(this).getVideoInfoList());
        if (previewMode) startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        showDiscardDialog();
    }

    /**
     * Undo path for a segment that was too short or failed to stop. The flags are cleared first.
     * On the UI thread the last segment is removed, the controls are re-enabled and the merged
     * file or the source is reloaded, depending on whether segments remain.
     */
    private void onRecordStopped() {
        isRecording = false;
        recordEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetProgress();
                recordButton.setClickable(true);
                recordTimeView.setEnabled(true);
                if (segmentTracker.count > 0) {
                    loadVideo(finalMergePath);
                } else {
                    loadVideo(cropFilePath);
                }
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }
    /**
     * Closes the current segment, with duration being the player position in ms at the stop.
     * Example: start 12000 and end 20500 give a segment of 8500 ms, added to segmentTracker and
     * totalRecordTime. Returns 0 on success and -1 if the segment is too short, the recorder
     * reports failure, or an exception occurs. Callers use -1 to skip the merge.
     */
    private int stopRecording(int duration) {
        if (isRecording) {
            System.out.println("Debug-F: stop record");
            try {
                // Undoes the mute applied in startRecording.
                AppContextHolder.getPlayer(RecordActivity.this).setVolume(1.0f);
                segmentDuration = duration - recordStartTime;
                segmentTracker.add(recordStartTime, segmentDuration);
                totalRecordTime += segmentDuration;
                // A segment whose on-screen timer reads one second or less is discarded: the
                // recorder is stopped, a warning is shown and onRecordStopped removes the entry
                // just added.
                if(getElapsedSeconds(recordTimer) <= 1) {
                    CameraRecorder.getInstance().stopRecording();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RecordActivity.this, R.string.record_warning, Toast.LENGTH_LONG).show();
                            onRecordStopped();
                        }
                    });
                    return -1;
                }
                // Any non-zero result from the recorder counts as failure and takes the same undo
                // path.
                if (CameraRecorder.getInstance().stopRecording() != 0) {
                    onRecordStopped();
                    return -1;
                }
                System.out.println("Debug-F: stop record2");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordButton.setClickable(true);
                        recordTimeView.setEnabled(true);
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
                return -1;
            }
        }
        // A call when nothing is recording still re-enables the time bar and returns 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTimeView.setEnabled(true);
            }
        });
        isRecording = false;
        return 0;
    }
    /**
     * Starts segment number recordIndex, equal to the current segment count, so files are named
     * recordedOriginal0.mp4, recordedOriginal1.mp4 and so on. The player is muted and its position
     * becomes the segment start. The progress view receives a zero-width segment at progressMark,
     * which onRecordProgress then widens.
     */
    private void startRecording() {
        if(!isRecording) {
            AppContextHolder.getPlayer(this).setVolume(0.0f);
            // After the last segment is deleted the count drops, so the next recording reuses that
            // index and file name.
            recordIndex = segmentTracker.count;
            String path = projectPath.rootDir + File.separator + "recordedOriginal" + recordIndex + ".mp4";
            CameraRecorder.getInstance().startRecording(path, glRenderer.getSurface(), cameraOrientation);
            isRecording = true;
            recordEnded = false;
            recordStartTime = AppContextHolder.getPlayer(this).getCurrentPosition();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switchCameraButton.setVisibility(View.INVISIBLE);
                    recordTimeView.setEnabled(false);
                    calcProgressMark();
                    recordProgressView.addRecord(recordIndex, progressMark, progressMark);
                    setPreviewMode(false);
                    updateRecordData();
                }
            });
            frameMerger.start();
        }
    }
    /**
     * Converts the player position to the 0–1000 scale. Example: 30000 ms of 120000 ms gives 250.
     * A zero total divides by 1 instead, so the mark is the raw position times 1000.
     */
    private void calcProgressMark() {
        int now = (int) AppContextHolder.getPlayer(RecordActivity.this).getCurrentPosition();
        int total = getTotalDuration();
        progressMark = (int)((now * 1000.0f) / (total == 0 ? 1 : total));
    }
    /**
     * Runs the merge on the recorder executor. FfmpegHelper.mergeSegments combines the source
     * video with segmentTracker's segments, and its int result picks the outcome: 0 loads the
     * merged file, anything else reloads the source. delete only chooses the toast texts.
     * progressDialog is dismissed without a null check, so both callers show it before calling.
     */
    private void mergeRecords(final boolean delete) {
        try {
            CameraRecorder.getInstance().getExecutor().post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("Debug-F: mCurrentMerge = " + finalMergePath);
                    File file = new File(finalMergePath);
                    // Removes any earlier merge output so nothing stale stays at that path.
                    if (file != null) file.delete();
                    ProgressCallback progressCallback = null;
                    // Merge progress is forwarded to the player only for player type 2.
                    if (videoPlayer.getPlayerType() == 2) {
                        progressCallback = progressListener;
                    }
                    new FfmpegHelper();
                    FfmpegHelper.mergeSegments(projectPath.videoPath, projectPath.rootDir, segmentTracker, progressCallback, new Callbacks.ValueListener() {
                        @Override
                        public void onStringValue(String value) {

                        }

                        @Override
                        public void onIntValue(int value) {
                            int successText = delete ? R.string.record_delete_success : R.string.do_success;
                            int failText = delete ? R.string.record_delete_fail : R.string.do_fail;
                            if (value == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setClickable(true);
                                        progressDialog.dismiss();
                                        Toast.makeText(RecordActivity.this,
                                                successText, Toast.LENGTH_SHORT).show();
                                        loadVideo(finalMergePath);
                                        updatePreview();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setClickable(true);
                                        progressDialog.dismiss();
                                        Toast.makeText(RecordActivity.this,
                                                failText, Toast.LENGTH_SHORT).show();
                                        loadVideo(cropFilePath);
                                        updatePreview();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFloatValue(float value) {

                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Defaults to 90 degrees for facing 0 and 270 for facing 1. On API 21 and above it reads
     * SENSOR_ORIENTATION for camera id String.valueOf(cameraFacing), for example "1"; a
     * CameraAccessException keeps the default.
     */
    private int getCameraOrientation(int cameraFacing) {
        int cameraOrientation = cameraFacing == 0 ? 90 : 270;
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics mCameraCharacteristics = manager.getCameraCharacteristics(String.valueOf(cameraFacing));
                cameraOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return cameraOrientation;
    }
    @Override
    public void onSurfaceTextureReady(SurfaceTexture st) {
        prepareRecorder();
    }

    @Override
    public void onSurfaceReady(Surface s) {
        AppContextHolder.getPlayer(this).setSurface(s);
    }

    @Override
    public void onPlaybackChanged(final boolean playing) {
        if(annulusButton != null)
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    annulusButton.setVisibility(View.VISIBLE);
                } else {
                    annulusButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Enters preview mode, stops the camera and switches the renderer to texture 0 with fresh
     * filters. Player type 1 plays path directly. Other types ignore path and seek to the last
     * segment's start, converted from the 0–1000 scale (250 of 120000 ms gives 30000 ms), before
     * starting. The player is then paused.
     */
    private void loadVideo(String path) {
        setPreviewMode(true);
        CameraRecorder.getInstance().stopPreview();
        glRenderer.readRawText(0);
        glRenderer.initFilters();
        if(videoPlayer.getPlayerType() == 1) {
            videoPlayer.playAudio(path);
        } else {
            SoundSegment segment = recordProgressView.getLastRecordData();
            if(segment != null) {
                System.out.println("Debug-F: seekto = " + segment.start / 1000.0f * totalDuration);
                AppContextHolder.getPlayer(this).seekTo((long) (segment.start / 1000.0f * totalDuration));
            }
            AppContextHolder.getPlayer(this).start();
        }
        videoPlayer.pausePlayback();
    }
    /**
     * Switches the title and timer on the UI thread; starting resets the timer base to now, so it
     * counts from 00:00.
     */
    private void setRecordingUi(final boolean start) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    centerTitle.setText(R.string.record_start_record);
                    recordTimerLayout.setVisibility(View.VISIBLE);
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    recordTimer.start();
                } else {
                    centerTitle.setText(R.string.record_preview);
                    centerTitle.setVisibility(View.VISIBLE);
                    recordTimerLayout.setVisibility(View.INVISIBLE);
                    recordTimer.stop();
                }
            }
        });
    }
    private long getElapsedSeconds(Chronometer chronometer) {
        // Reads the timer text as MM:SS. Example: "01:05" gives 65. While it still shows 00:00,
        // the result is the whole seconds elapsed since the base instead.
        long result = Integer.parseInt(chronometer.getText().toString().split(":")[0]) * 60 +
                Integer.parseInt(chronometer.getText().toString().split(":")[1]);
        if (result == 0) {
            return (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Single click dispatcher for every view that registered this activity as its listener.
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Toggles the enlarged ring. The switch-camera button's first position is saved once,
            // then used as the anchor. When big, the button moves down by 0.1 of the ring's width
            // (100 px gives 10 px) and the ring scales to 1.2. Right and bottom margins fill the
            // remaining parent space. The work passes through glRenderer.queueEvent before running
            // on the UI thread.
            case R.id.annulus:
                if(glRenderer != null)
                glRenderer.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A saved position of (0, 0) is treated as not yet captured.
                                if(savedX == 0.0f && savedY == 0.0f) {
                                    savedX = switchCameraButton.getX();
                                    savedY = switchCameraButton.getY();
                                }
                                isBig = !isBig;
                                glRenderer.updateRingLayout(isBig);
                                int marTop, marLeft;
                                if (isBig) {
                                    marLeft = (int)savedX;
                                    marTop = (int)(savedY + 0.2f * annulusButton.getWidth() / 2);
                                    annulusButton.setScaleX(1.2f);
                                    annulusButton.setScaleY(1.2f);

                                } else {
                                    marLeft = (int)savedX;
                                    marTop = (int)savedY;
                                    annulusButton.setScaleX(1.0f);
                                    annulusButton.setScaleY(1.0f);
                                }
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)(switchCameraButton.getLayoutParams());
                                layoutParams.setMargins(marLeft, marTop,
                                        videoParentLayout.getWidth() - (switchCameraButton.getWidth() + marLeft),
                                        videoParentLayout.getHeight() - (switchCameraButton.getHeight() + marTop));
                                switchCameraButton.setLayoutParams(layoutParams);
                            }
                        });
                    }
                });

                break;
            case R.id.record:
                // recording tracks the user's toggle and flips at once on tap, while isRecording
                // turns true only when the recorder starts after the countdown. The lock keeps
                // this toggle and onAutoComplete from both ending the same recording.
                synchronized (lock) {
                    // First tap: start the countdown and switch the controls to their stop state.
                    if (!recording) {
                        recording = true;
                        startCountdown();
                        recordTipsText.setText(R.string.record_stop_record);
                        recordButton.setImageResource(R.drawable.record_lz_pause);
                        playLayout.setVisibility(View.INVISIBLE);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", fileName);
                            jsonObject.put("id", recordId);
                            EventFlowManager.recordEventWithMemo(RecordActivity.this, "QJ-150-0008", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (recording) {
                        recording = false;
                        endRecordTouch();
                        recordTipsText.setText(R.string.begin_record);
                        recordButton.setImageResource(R.drawable.record_lz_start);
                        playLayout.setVisibility(View.VISIBLE);
                        previewPlaying = false;
                        updatePlayButton(false);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", fileName);
                            jsonObject.put("id", recordId);
                            EventFlowManager.recordEventWithMemo(RecordActivity.this, "QJ-150-0007", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        waveView.stop();
                    }
                }
                break;
            case R.id.switchCamera:
                switchCamera();
                break;
            case R.id.imageview_play:
                // Pauses or resumes every player registered with AppContextHolder, then flips
                // previewPlaying.
                if (previewPlaying) {
                    AppContextHolder.pauseAll(this);
                    updatePlayButton(false);
                } else {
                    AppContextHolder.resumeAll(this);
                    updatePlayButton(true);
                }
                previewPlaying = !previewPlaying;
                break;
            // Both buttons delete the newest segment. Pending record sync is cleared, playback
            // paused and the segment removed from both lists. Player type 1 re-merges the
            // remaining segments behind a blocking dialog; other types reload the preview. With no
            // segments left the camera preview is prepared again.
            case R.id.imageview_goback:
            case R.id.remove_last:
                RecordVideoPlayer.recordPending.set(false);
                removeLastButton.setVisibility(View.INVISIBLE);
                deleteLayout.setVisibility(View.INVISIBLE);
                AppContextHolder.getPlayer(this).pause();
                updatePlayButton(false);
                previewPlaying = false;
                resetProgress();
                if (videoPlayer.getPlayerType() == 1) {
                    progressDialog = ProgressDialog.show(RecordActivity.this, null, getString(R.string.logs_deleting), true);
                    progressDialog.setCancelable(false);
                    mergeRecords(true);
                } else {
                    loadVideo(null);
                    updatePreview();
                }
                if (segmentTracker.count <= 0) {
                    prepareRecorder();
                }
                break;
            // resumeHandled stops the next onResume from resuming playback on return from
            // PublishActivity.
            case R.id.complete_ok:
                resumeHandled = true;
                publishVideo();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", fileName);
                    jsonObject.put("id", recordId);
                    EventFlowManager.recordEventWithMemo(RecordActivity.this, "QJ-150-0009", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updatePlayButton(false);
                previewPlaying = false;
                break;
            case R.id.change_sound:
                soundLayout.setVisibility(View.VISIBLE);
                break;
            // Tapping the open sound panel clears the voice effect and hides the panel.
            case R.id.sound_linear:
                AudioEncoder2.clearEffect();
                soundLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }
    /**
     * true shows the stop icon and label; false shows the preview-play icon and label.
     */
    public void updatePlayButton(boolean playing) {
        if (playing) {
            playButton.setImageResource(R.drawable.record_preview_click);
            playLabel.setText(R.string.record_stop_record);
        } else {
            playButton.setImageResource(R.drawable.record_icon_play_samll2x);
            playLabel.setText(R.string.record_preview_video);
        }
    }
    /**
     * On confirmation the project's whole root directory is deleted on a background thread. The
     * call to super.onBackPressed skips this class's override, which would otherwise show the
     * dialog again.
     */
    public void showDiscardDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(RecordActivity.this);
        dialog.setMessage(R.string.discard_video);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", fileName);
                    jsonObject.put("id", recordId);
                    EventFlowManager.recordEventWithMemo(RecordActivity.this, "QJ-150-0010", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                        FileUtils.deleteFile(projectPath.rootDir);
                    }
                }).start();
                RecordActivity.super.onBackPressed();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }

    /**
     * isFullDuration true makes endRecordTouch stop at the player's current position;
     * onAutoComplete sets it false so the stop uses totalDuration.
     */
    private void startFullRecording() {
        startRecording();
        isFullDuration = true;
    }

    /**
     * Prepares the camera, pauses playback and blocks the record button for three seconds. Each
     * tick shows l / 1000 after integer division, so 2995 ms shows 2. When the countdown finishes,
     * work on the recorder executor resumes playback, starts the segment and the timer, and
     * re-enables the button. The waveform starts on the UI thread.
     */
    private void startCountdown() {
        prepareRecorder();
        countdownText.setVisibility(View.VISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
        recordButton.setClickable(false);
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(final long l) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownText.setText(String.valueOf(Math.round(l / 1000)));
                    }
                });
            }

            @Override
            public void onFinish() {
                CameraRecorder.getInstance().getExecutor().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContextHolder.resumeAll(RecordActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countdownText.setText(String.valueOf(0));
                                countdownText.setVisibility(View.INVISIBLE);
                                waveView.start();
                                waveView.setVisibility(View.VISIBLE);
                            }
                        });
                        startFullRecording();
                        setRecordingUi(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordButton.setClickable(true);
                            }
                        });
                    }
                });
            }
        }.start();
        AppContextHolder.pauseAll(this);
        centerTitle.setText(R.string.record_pre_start_record);
    }

    /**
     * Shows a non-cancelable dialog, pauses the player and stops the timer UI. After 1500 ms on
     * the recorder executor it stops the segment and merges only if the stop succeeded. The dialog
     * is then dismissed by the merge result or by stopRecording's failure paths.
     */
    private void endRecordTouch() {
        System.out.println("Debug-F: touchRecordEnd");
        progressDialog = ProgressDialog.show(RecordActivity.this, null, getString(R.string.doing), true);
        progressDialog.setCancelable(false);
        recordButton.setClickable(false);
        glRenderer.setupGl();
        AppContextHolder.getPlayer(this).pause();
        completeButton.setVisibility(View.VISIBLE);
        setRecordingUi(false);
        CameraRecorder.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A user stop ends at the player's current position; a stop caused by the source
                // ending uses the cached totalDuration.
                int end = isFullDuration ? (int) AppContextHolder.getPlayer(RecordActivity.this).getCurrentPosition() : totalDuration;
                if (stopRecording(end) < 0) return;
                mergeRecords(false);
            }
        }, 1500);
    }

    /**
     * Duration in ms of the shared player, or 0 when the player throws IllegalStateException;
     * callers guard against dividing by that 0.
     */
    public int getTotalDuration() {
        int duration = 0;
        try {
            duration = (int) AppContextHolder.getPlayer(this).getDuration();
        } catch (IllegalStateException
                e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Reads the sensor orientation, configures the renderer for the current facing and un-swaps it
     * (setPreviewMode(true) sets it swapped), then starts the camera preview.
     */
    private void prepareRecorder() {
        cameraOrientation = getCameraOrientation(cameraFacing);
        if (cameraOrientation >= 0) {
            glRenderer.setRatio(cameraOrientation);
        }
        glRenderer.readRawText(cameraFacing);
        glRenderer.setSwapped(false);
        CameraRecorder.getInstance().startPreview(glRenderer.createPrograms(), cameraFacing, glRenderer);
    }
    private TextView totalDurationText;
    private TextView centerTitle;
    private RecordTimeView recordTimeView;
    @Override
    public void onPrepared(String id, Object... params) {
        videoPlayer.hideLoading();
        if (!previewMode) {
            prepareRecorder();
            System.out.println("Debug-F cameraOrentation = " + cameraOrientation);
        }
        totalDuration = getTotalDuration();
        totalDurationText.setText(String
                .format(getString(R.string.record_all_time), ScreenOrientationUtils.formatTime(totalDuration)));
        SoundSegment segment = recordProgressView.getLastRecordData();
        if(segment != null) {
            System.out.println("Debug-F: seekto = " + segment.start / 1000.0f * totalDuration);
            AppContextHolder.getPlayer(this).seekTo((long) (segment.start / 1000.0f * totalDuration));
        }
        if (!thumbnailsLoaded){
            loadThumbnails();
            thumbnailsLoaded = true;
        }
        ffmpegHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppContextHolder.pauseAll(RecordActivity.this);
            }
        }, 300);
        ffmpegHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreMusicVolume();
            }
        }, 1000);
    }
    /**
     * Sets savedVolume back to -1, so only the first call after a mute changes the volume.
     */
    private void restoreMusicVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && savedVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = -1;
        }
    }
    private boolean previewPlaying;
    private RelativeLayout beforeRecordLayout;
    private GLRecordRenderer glRenderer;
    private LinearLayout recordTimerLayout;
    private SoundDatabase soundManager;
    TextView recordTipsText;
    /**
     * Enlarged-ring state; sent to the renderer and passed to PublishActivity as "big".
     */
    boolean isBig = false;
    boolean resumeHandled;
    private FrameLayout videoParentLayout;
    /**
     * Original position of the switch-camera button, captured on the first ring toggle.
     */
    float savedX;
    float savedY;
    Chronometer recordTimer;
    private boolean mergeStarted = false;
    float screenWidth;
    RecordProjectManager.ProjectPath projectPath;
    ThumbLoader thumbnailExtractor;
    private List<String> fileList = new ArrayList<>();

    @Override
    public void onClickStartIcon(String id, Object... params) {
    }

    @Override
    public void onClickStartError(String id, Object... params) {
    }

    @Override
    public void onClickStop(String id, Object... params) {
    }

    @Override
    public void onClickStopFullscreen(String id, Object... params) {
    }

    @Override
    public void onClickResume(String id, Object... params) {
    }

    @Override
    public void onClickResumeFullscreen(String id, Object... params) {
    }

    @Override
    public void onClickSeekbar(String id, Object... params) {
    }

    @Override
    public void onClickSeekbarFullscreen(String id, Object... params) {
    }

    /**
     * Source duration in ms, cached in onPrepared; loadVideo's seek and endRecordTouch's stop
     * point read it.
     */
    int totalDuration;
    /**
     * When the source reaches its end during recording, the segment is closed like a user stop.
     * isFullDuration is set false so the stop uses totalDuration, and the segment is stretched
     * nearly to the end mark. Player type 2 does not loop, so it is started again.
     */
    @Override
    public void onAutoComplete(String id, Object... params) {
        synchronized (lock) {
            if (recording) {
                isFullDuration = false;
                recording = false;
                videoPlayer.resumePlayback();
                updateRecordProgress();
                recordButton.setImageResource(R.drawable.record_lz_start);
                recordTipsText.setText(R.string.begin_record);
                playLayout.setVisibility(View.VISIBLE);
                updatePlayButton(false);
                previewPlaying = false;
                endRecordTouch();
            }
        }
        if (videoPlayer.getPlayerType() == 2) {
            AppContextHolder.getPlayer(this).start();
        }
    }

    @Override
    public void onEnterFullscreen(String id, Object... params) {
    }

    @Override
    public void onQuitFullscreen(String id, Object... params) {
    }

    @Override
    public void onQuitSmallWidget(String id, Object... params) {
    }

    @Override
    public void onEnterSmallWidget(String id, Object... params) {
    }

    @Override
    public void onTouchScreenSeekVolume(String id, Object... params) {
    }

    @Override
    public void onTouchScreenSeekPosition(String id, Object... params) {
    }
    protected Map<String, String> extraParams = new HashMap<>();
    private SegmentList segmentTracker;
    private String finalMergePath;
    private String fileName;
    private boolean hasStarted = false;
    /**
     * Chooses the stop position in endRecordTouch; see startFullRecording.
     */
    boolean isFullDuration = true;
    private boolean previewMode = false;
    /**
     * Volatile because the UI thread and the recorder executor both read and write it.
     */
    private volatile boolean isRecording = false;
    private volatile boolean recordEnded = false;
    /**
     * Blocking dialog shown during stop and merge; dismissed by the merge result or by
     * stopRecording's failure paths.
     */
    public ProgressDialog progressDialog;
    private String recordId;
    private boolean thumbnailsLoaded = false;
    HandlerThread ffmpegThread;
    Handler ffmpegHandler;
    long totalRecordTime;


    /**
     * Closes the current segment near the end of the 0–1000 scale, leaving a gap of 6 × density ÷
     * pixelsPerUnit. Example: density 3 and pixelsPerUnit 1.08 give about 16.7, so the right mark
     * is 983.
     */
    private void updateRecordProgress() {
        recordProgressView.addRecord(recordIndex, progressMark,
                (int)(1000.0f - 6.0f * recordProgressView.density / recordProgressView.pixelsPerUnit));
        updateRecordData();
    }
    @Override
    public void onRecordProgress(int state, String desc, Object... objects) {
        int now = (int) AppContextHolder.getPlayer(this).getCurrentPosition();
        int total = getTotalDuration();
        int rightMark = (int)((now * 1000.0f) / (total == 0 ? 1 : total));
        if (isRecording) {
            recordProgressView.setRecordMark(true);
            recordProgressView.addRecord(recordIndex, progressMark, rightMark);
            updateRecordData();
        } else {
            recordProgressView.setRecordMark(false);
            recordProgressView.setSeekBarPosition(rightMark);
        }
    }

    /**
     * Looks segments up by key 0 to size − 1 and skips nulls. This matches the recordIndex keys
     * while segments are numbered from 0 without gaps.
     */
    private void updateRecordData() {
        SparseArray<SoundSegment> data = recordProgressView.getProgressArray();
        ArrayList<SoundSegment> list = new ArrayList<>();
        for (int i = 0 ; i < data.size() ; i++) {
            SoundSegment segment = data.get(i);
            if (segment != null)
            list.add(segment);
        }
        recordTimeView.setRecordData(list);
    }
    /**
     * Left mark of the segment in progress, on the 0–1000 scale, set by calcProgressMark.
     */
    int progressMark = 0;

    /**
     * Key of the current segment; -1 until the first recording starts.
     */
    int recordIndex = -1;
    /**
     * Player position in ms when the current segment started; stopRecording subtracts it from the
     * end position.
     */
    long recordStartTime;
    long segmentDuration;
    /**
     * Forwards merge progress to the player; handed to mergeSegments only for player type 2.
     */
    private ProgressCallback progressListener = new ProgressCallback() {
        @Override
        protected void onProgress(long now, long total, String s) {
            videoPlayer.addRecordSegment(now, total, s);
        }
    };
    boolean enableSound = true;
    /**
     * Set on the UI thread at tap time, before the recorder actually starts; see isRecording for
     * the recorder state.
     */
    volatile boolean recording = false;
    /**
     * Guards the recording toggle in onClick and in onAutoComplete.
     */
    Object lock = new Object();
    /**
     * Music volume saved before the mute in onCreate; -1 when nothing is pending.
     */
    private int savedVolume = -1;

    @Override
    public void onClickBlank(String id, Object... params) {

    }
    @Override
    public void onTouchScreenSeekLight(String id, Object... params) {
    }

    @Override
    public void onPlayError(String id, Object... params) {
        restoreMusicVolume();
    }

    @Override
    public void onClickBlankFullscreen(String id, Object... params) {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onClickStartThumb(String id, Object... params) {
    }
    @Override
    public void onSoundChosen(SoundModel model) {
        System.out.println("Debug-Fqq = "+model.toString());
        AudioEncoder2.setEffect(model.pitch, model.mix, model.roomSize);
        soundLayout.setVisibility(View.INVISIBLE);
    }
}
