/*
 * Records camera clips over a looping playback of a project video and merges each take into that
 * video. The activity plays the source file through RecordToolVideoPlayer and PlaybackManager
 * while RecordRenderer composites the camera preview. Pressing record runs a three-second
 * countdown and then starts a camera recording on the CameraController worker. A second press, or
 * the end of playback, stops the take and records its start and length in RecordSegments. The
 * worker then merges the segments into finalMerge.mkv, and the result plays in preview mode, where
 * the last take can be removed or the project sent on to PublishActivity.
 */
package com.brivanix.kuaiya.recordtool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.MediaProcessor;
import com.brivanix.kuaiya.PlaybackManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ThumbnailExtractor;
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.es.ui.util.FileUtils;
import com.brivanix.kuaiya.player.VideoCallback;
import com.brivanix.kuaiya.recordtool.Wiget.RecordProgress;
import com.brivanix.kuaiya.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.recordtool.camera.CameraController;
import com.brivanix.kuaiya.recordtool.data.RecordData;
import com.brivanix.kuaiya.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.recordtool.render.RecordSurfaceListener;
import com.brivanix.kuaiya.thumbnail.ThumbnailGenerator;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.utils.RecordSegments;
import com.brivanix.kuaiya.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordActivity extends BaseActivity implements View.OnClickListener, VideoCallback , RecordSurfaceListener {
    private TextView  completeButton;
    private RecordToolVideoPlayer videoPlayer;
    private boolean  wasPaused = false;
    private RecordRenderer renderer;
    /**
     * Static so other classes can read the facing in use; onCreate resets it to the front camera
     * on every launch, and switchCamera toggles it between 0 and 1.
     */
    public static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public static int backCameraId = 0;
    /**
     * Volatile because startRecording and stopRecording set it on the CameraController worker
     * while lifecycle callbacks read it on the UI thread.
     */
    private volatile boolean  isRecording = false;
    private volatile boolean  isFinishing = false;
    /**
     * 录制的操作按钮
     */
    private ImageView recordButton;
    /**
     * 切换摄像头按钮
     */
    private ImageView switchCameraButton;
    /**
     * 录制的倒数的时间
     */
    TextView  countdownText;
    /**
     * Chooses the end position of a take: true uses the live playback position when the user
     * stops; onPlaybackComplete sets it false so the cached full videoDuration is used instead.
     */
    private boolean useRecorderDuration = true;

    Chronometer recordTimer;
    LinearLayout recordLayout;
    /**
     * True while a merged or original file is shown for review with the camera closed; lifecycle
     * callbacks skip camera work in this state.
     */
    private boolean isPreviewMode = false;
    private LinearLayout beforeRecordLayout;
    private ImageView removeLastButton;
    private RecordProgress recordProgressView;
    private List<String> pathList = new ArrayList<String>();
    /**
     * Start of the current take, in thousandths of the video duration; onProgress draws the take's
     * bar from this value to the live position.
     */
    private int segmentProgress = 0;
    protected Map<String, String> pathMap = new HashMap<>();
    public ProgressDialog progressDialog;
    /**
     * Source video that takes are recorded over; the project's videoPath unless the intent carries
     * a "cropFile" extra.
     */
    private String filePath;
    /**
     * Output of every merge; mergeVideos deletes it before each merge, so it only ever holds the
     * latest result.
     */
    private String mergedPath;
    HandlerThread ffmpegThread;
    Handler ffmpegHandler;
    float cameraOrientation;
    private SegmentWriter segmentWriter;
    private RecordSegments segments;
    /**
     * Index of the take being recorded, equal to segments.count when it started, so after a
     * removal the next take reuses the freed index and file name.
     */
    private int segmentIndex = -1;
    private boolean hasError = false;
    private SeekBar seekBar;
    private ThumbnailGenerator thumbnailGenerator;
    private LinearLayout thumbnailsLayout;
    /**
     * Keeps thumbnails to one generation, since onPrepared runs again each time a new file is
     * prepared.
     */
    private boolean thumbnailsLoaded =false;
    /**
     * Counts thumbnail callbacks so each arrival fills the next of the ten image slots in order of
     * arrival.
     */
    int thumbnailIndex = 0;
    private float screenWidth;
    boolean autoStart = true;
    /**
     * Toggled under recordLock by the record button and by onPlaybackComplete, so only one of them
     * ends a take.
     */
    volatile boolean recordPressed = false;
    /**
     * Set when playback finished during a take so onProgress stops extending the take's bar.
     */
    volatile boolean stopped = false;

    private TextView recordTipsText;

    private ImageView annulusView;
    private TextView currentRecordText;
    private TextView durationText;
    /**
     * Duration cached in onPrepared; used as the end position of a take that ran to the end of
     * playback.
     */
    int videoDuration;
    private TextView titleText;
    private RecordProjectManager.ProjectPath projectPath;

    /**
     * Drops the newest take from both the segment data and the progress bar, keeping the two lists
     * the same length.
     */
    protected void resetProgress() {
        segments.removeLast();
        recordProgressView.removeLast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Debug-Fr: onResuem");
        // The camera is opened only outside preview mode, because preview plays a finished file
        // with the camera closed.
        if (!isPreviewMode && renderer!=null) {
            CameraController.getInstance().openCamera(renderer.getSurfaceTexture(), cameraFacing, renderer);
            CameraController.getInstance().setPaused(false);
        }
        PlaybackManager.resume(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An active take is aborted before the camera is closed so no half-written recording is
        // left running.
        if (isRecording) {
            CameraController.getInstance().abortRecording();
        }
        CameraController.getInstance().closeCamera();
        PlaybackManager.release(this);
        thumbnailGenerator.release();
        // Stops the background looper thread started in onCreate.
        ffmpegThread.quit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the camera and marking the controller paused frees it while the activity is
        // hidden; onResume reopens it.
        if (!isPreviewMode) {
            CameraController.getInstance().closeCamera();
            CameraController.getInstance().setPaused(true);
        }
        System.out.println("Debug-Fr: onPause");
        PlaybackManager.pause(this);
    }
    public void checkPermissions() {
        // Runtime permissions exist from API 23; all missing ones are requested together with
        // request code 1.
        if (Integer.parseInt(Build.VERSION.SDK) >= 23) {
            List<String> missingPermissions = new ArrayList<>();
            int hasCameraPermission = checkSelfPermission(android.Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");
            } else {
                missingPermissions.add(android.Manifest.permission.CAMERA);
            }
            int hasMICPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
            if (hasMICPermission == PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");
            } else {
                missingPermissions.add(android.Manifest.permission.RECORD_AUDIO);
            }
            int hasStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
                Log.i("TEST", "Granted");
            } else {
                missingPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!missingPermissions.isEmpty()) {
                requestPermissions(missingPermissions.toArray(new String[0]), 1);
            }
        }
    }
    /**
     * Builds ten offsets spread evenly over the video, in whole seconds after integer division: a
     * duration of 65000 gives 65 / 10 = 6, so offsets 0, 6, 12, ... 54. A duration under 10000
     * yields scale 0 and ten identical offsets, and a duration of 0 from getVideoDuration does the
     * same.
     */
    public void updateThumbnails() {

       List<Long> time = new ArrayList<>();
       long  scale = (getVideoDuration() / 1000) / 10;
       for (int i = 0; i < 10;i++) {
           time.add(scale * (long)i);
       }
       thumbnailGenerator.generate(time);

    }

    /**
     * With facing values 0 and 1, (facing + 1) % 2 flips between them; the camera is closed and
     * reopened on the renderer's texture, then the renderer gets the new sensor orientation and
     * facing for drawing.
     */
    private void switchCamera() {
        cameraFacing = (cameraFacing + 1) % 2;
        CameraController.getInstance().closeCamera();
        CameraController.getInstance().openCamera(renderer.getSurfaceTexture(), cameraFacing, renderer);
        cameraOrientation = getCameraOrientation(cameraFacing);
        if (cameraOrientation >= 0) {
            renderer.setCameraOrientation(cameraOrientation);
        }
        renderer.setCameraFacing(cameraFacing);
    }

    /**
     * Centres the remove-last button on the end of the progress bar: an end of 300 px and a button
     * 40 px wide give a left margin of 280. Only done in preview mode, where the button is shown.
     */
    private void updateRemoveLastPosition() {
        if (isPreviewMode) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = recordProgressView.getCurrentEndPix() - removeLastButton.getWidth() / 2;
            removeLastButton.setLayoutParams(params);
        }
    }

    /**
     * Switches the controls between review and recording. In preview the camera switch is hidden,
     * and remove-last appears only if there is a take to remove; otherwise the complete button is
     * hidden. Leaving preview does not reset the renderer here; prepareCamera does that.
     */
    public void setPreviewState(boolean isPreview) {

        isPreviewMode = isPreview;
        if (isPreviewMode) {
            if (recordProgressView != null) {
                recordProgressView.setRecordMark(false);
            }

            switchCameraButton.setVisibility(View.INVISIBLE);

            if (segments.count > 0) {
                removeLastButton.setVisibility(View.VISIBLE);

            } else {
                completeButton.setVisibility(View.INVISIBLE);
            }

            removeLastButton.setClickable(true);
            renderer.setPreviewMode(true);

        } else {
            removeLastButton.setVisibility(View.INVISIBLE);
            if (recordProgressView != null) {
                recordProgressView.setRecordMark(true);
            }
            removeLastButton.setClickable(false);
        }
        videoPlayer.setPreviewMode(isPreviewMode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry a RecordProjectManager.ProjectPath under "path"; every file this
        // screen reads or writes is derived from it.
        projectPath = getIntent().getParcelableExtra("path");
        filePath = projectPath.videoPath;
        mergedPath =projectPath.dir + File.separator + "finalMerge.mkv";

        StatusBarUtils.setColor(this, "#080B1E");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_record);
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;



        videoPlayer = (RecordToolVideoPlayer) findViewById(R.id.videoView);
        recordButton = (ImageView)findViewById(R.id.record);
        countdownText = (TextView)findViewById(R.id.countText);
        removeLastButton = (ImageView) findViewById(R.id.remove_last);

        recordTipsText = (TextView) findViewById(R.id.record_tips);
        annulusView = (ImageView) findViewById(R.id.annulus);
        segments = new RecordSegments();
        recordProgressView = (RecordProgress) findViewById(R.id.recordProgress);

        beforeRecordLayout = (LinearLayout) findViewById(R.id.beforeRecord);

        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        currentRecordText = (TextView) findViewById(R.id.current_record);
        durationText = (TextView) findViewById(R.id.duration_record);
        titleText = (TextView) findViewById(R.id.center_title);
        titleText.setText(R.string.record_file);
        recordTimer = (Chronometer) findViewById(R.id.record_timer);
        recordLayout = (LinearLayout) findViewById(R.id.ll_record);
        completeButton = (TextView) findViewById(R.id.complete_ok);
        completeButton.setOnClickListener(this);

        recordButton.setBackgroundResource(R.drawable.record_lz_press);

        removeLastButton.setOnClickListener(this);
        removeLastButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        thumbnailsLayout = (LinearLayout) findViewById(R.id.thumbnails);
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        System.out.println("Debug-F: mWidthPixel = " + screenWidth);


        // The renderer wraps the player's output and must exist before the player is wired to it
        // below.
        renderer = new RecordRenderer(this, videoPlayer);
        beforeRecordLayout.setVisibility(View.VISIBLE);

        if (this.getIntent() != null) {
           Bundle b =  this.getIntent().getExtras();
           if (b != null) {
              filePath = b.getString("cropFile", filePath);
           }
        }
        // Runs after the views are found, since it touches the buttons, progress view and player.
        setPreviewState(false);

        // Started here and quit in onDestroy.
        ffmpegThread = new HandlerThread("ffmpeg_thread");
        ffmpegThread.start();
        ffmpegHandler = new Handler(ffmpegThread.getLooper());

        checkPermissions();

        // Registers this activity for surface and indicator events, which drive camera opening and
        // playback output.
        renderer.setSurfaceListener(this);


        recordButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        seekBar = videoPlayer.getProgressBar();
        // The player is set up to play the source file looping, with its own controls hidden, and
        // renders through the renderer so the camera can be drawn over it.
        videoPlayer.setMkvMode(true);
        videoPlayer.setUp(filePath,  new Object[]{});
        videoPlayer.getBackButton().setVisibility(View.GONE);
        videoPlayer.getStartButton().setVisibility(View.GONE);
        videoPlayer.getStartCenterButton().setVisibility(View.GONE);

        videoPlayer.setLooping(true);
        videoPlayer.setPreviewMode(false);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setVideoAllCallBack(this);
        videoPlayer.setLockLand(true);

        videoPlayer.setRotateViewAuto(false);
        videoPlayer.setControlsHidden(true);
        videoPlayer.setPlayerRender(renderer);

        videoPlayer.startPlayback();

        thumbnailIndex = 0;

        // The callback ignores its index argument and fills slots by thumbnailIndex, so images
        // land in arrival order; any callback past the tenth finds no slot and is skipped.
        thumbnailGenerator = new ThumbnailGenerator(filePath, projectPath.thumbnailDir,
                        new ThumbnailGenerator.ThumbnailCallback(){
                            @Override
                            public void onThumbnail(int i, String destFilePath) {
                                ImageView imageView = null;
                                switch (thumbnailIndex) {
                                    case 0:
                                        imageView = (ImageView) findViewById(R.id.img1);
                                        break;
                                    case 1:
                                        imageView = (ImageView) findViewById(R.id.img2);
                                        break;
                                    case 2:
                                        imageView = (ImageView) findViewById(R.id.img3);
                                        break;
                                    case 3:
                                        imageView = (ImageView) findViewById(R.id.img4);
                                        break;
                                    case 4:
                                        imageView = (ImageView) findViewById(R.id.img5);
                                        break;
                                    case 5:
                                        imageView = (ImageView) findViewById(R.id.img6);
                                        break;
                                    case 6:
                                        imageView = (ImageView) findViewById(R.id.img7);
                                        break;
                                    case 7:
                                        imageView = (ImageView) findViewById(R.id.img8);
                                        break;
                                    case 8:
                                        imageView = (ImageView) findViewById(R.id.img9);
                                        break;
                                    case 9:
                                        imageView = (ImageView) findViewById(R.id.img10);
                                        break;
                                }
                                thumbnailIndex ++;
                               if (imageView != null) {
                                   try {
                                       // Glide loads the thumbnail from the local path; a failure
                                       // only logs the slot count.
                                       Glide.with(RecordActivity.this).load("file://" + destFilePath)
                                               .into(imageView);
                                   } catch(Exception ex) {
                                       Log.e("Debug-F", " load filed index =  " + thumbnailIndex);
                                   }
                               }

                            }
                        });

        // Writes segment data to the project's segment path from the renderer; started at each
        // take in startRecording.
        segmentWriter = new SegmentWriter(renderer, projectPath.segmentPath);

    }

    /**
     * Publishing opens only from preview mode, when a merged or original file is on screen.
     */
    private void openPublish() {
        Intent i = new Intent(this, PublishActivity.class);
        i.putExtra("path", projectPath);
        if (isPreviewMode) {
            startActivity(i);
        }
    }
    @Override
    public void onBackPressed() {
        // Back always asks before leaving, since leaving deletes the project folder.
        confirmDiscard();
    }

    /**
     * Failure path after a take: the take was already added to segments in stopRecording, so
     * resetProgress removes it again. The screen then shows the merged file if earlier takes
     * remain, or the untouched source if none do.
     */
    private void onRecordFinished() {
        isRecording = false;
        isFinishing = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetProgress();
                recordButton.setClickable(true);
                seekBar.setEnabled(true);

                if (segments.count > 0) {
                    playVideo(mergedPath);
                } else {
                    playVideo(filePath);

                }

                if(progressDialog != null)
                    progressDialog.dismiss();
                }
            }
        );
    }

    /**
     * Returns 0 when the segment was saved, -1 when it was dropped or failed.
     */
    private int stopRecording(int videoDuration) {
        if (isRecording) {
            System.out.println("Debug-F: stop record");
            try {
                PlaybackManager.get(this).setVolume(1.0f);
                // End minus start of playback position: a take started at 10000 and stopped at
                // 25000 has length 15000.
                segmentDuration = videoDuration - recordStartPos;
                segments.add(recordStartPos, segmentDuration);
                totalDuration += segmentDuration;
                // Takes of one second or less by the on-screen timer are thrown away, with a
                // warning and a return to preview.
                if (getElapsedSeconds(recordTimer) <= 1) {
                    CameraController.getInstance().abortRecording();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RecordActivity.this, R.string.record_warning, Toast.LENGTH_LONG).show();
                            onRecordFinished();
                        }
                    });
                    return -1;
                } else {
                    // A non-zero result from the controller counts as a failed take and is handled
                    // like a short one.
                    if (CameraController.getInstance().stopRecording() != 0) {
                        onRecordFinished();
                        return -1;
                    }
                    System.out.println("Debug-F: stop record2");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordButton.setClickable(true);
                        seekBar.setEnabled(true);
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
                return -1;
            }
        }
        // Also reached when no take was active; the method then returns 0 and finishRecording
        // still merges.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setEnabled(true);
            }
        });
        isRecording = false;

        return 0;
    }

    /**
     * Runs on the CameraController worker after the countdown. Playback is muted for the take;
     * stopRecording restores full volume. Each take is written to its own recordedOriginalN.mp4 in
     * the project folder, with N the segment index, using the renderer's EGL context and the
     * current sensor orientation.
     */
    private void startRecording() {
        if (!isRecording) {
            PlaybackManager.get(this).setVolume(0.0f);
            segmentIndex = segments.count;
            String path = projectPath.dir + File.separator + "recordedOriginal" + segmentIndex + ".mp4";
            CameraController.getInstance().startRecording(path, renderer.getEglContext(), cameraOrientation);
            isRecording = true;
            stopped  = false;
            isFinishing = false;
            // Captured after playback resumed in the countdown's onFinish, so it marks where in
            // the video this take begins.
            recordStartPos = PlaybackManager.get(this).getCurrentPosition();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switchCameraButton.setVisibility(View.INVISIBLE);
                    seekBar.setEnabled(false);
                    // segmentProgress must be computed before the bar update, which draws the new
                    // take as zero width at that point.
                    updateRecordProgress();
                    recordProgressView.updateSegment(segmentIndex, segmentProgress, segmentProgress);
                    setPreviewState(false);
                }
            });
            segmentWriter.start();

        }
    }


    /**
     * Converts the playback position to thousandths of the duration: 15000 of 60000 gives 250. A
     * zero duration is divided as 1 to avoid dividing by zero.
     */
    private void updateRecordProgress() {
        int currentTime = PlaybackManager.get(this).getCurrentPosition();
        int videoDuration = getVideoDuration();
        segmentProgress = (int) (1000 * (1.0f * currentTime) / (videoDuration==0?1:videoDuration));

    }

    long recordStartPos,segmentDuration;
    long totalDuration;

    /**
     * Guards the recordPressed toggle shared by the record button and onPlaybackComplete.
     */
    Object recordLock = new Object();

    /**
     * Merges all recorded segments into the source video on the CameraController worker. Because
     * stopRecording also runs there, a merge posted after a take always follows its stop. Success
     * plays finalMerge.mkv; failure falls back to the source file. Both paths dismiss the progress
     * dialog, which callers must have shown first.
     */
    private void mergeVideos() {
        try {
            CameraController.getInstance().getWorker().post(new Runnable() {
                @Override
                public void run() {

                    System.out.println("Debug-F: mCurrentMerge = " + mergedPath);
                    // The previous merge result is deleted so the merge writes a fresh file.
                    File f = new File(mergedPath);
                    if (f != null) {
                        f.delete();
                    }

                    ThumbnailExtractor thumbnailExtractor = new ThumbnailExtractor();

                    thumbnailExtractor.merge(projectPath.videoPath,
                            projectPath.dir,
                            segments,
                            new MediaProcessor.ProgressListener(){
                        @Override
                        public void onPathReady(String path) {

                        }

                        @Override
                        public void onFinished(int errorCode) {
                                if (errorCode == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordButton.setClickable(true);
                                            progressDialog.dismiss();
                                            Toast.makeText(RecordActivity.this, R.string.do_success, Toast.LENGTH_SHORT).show();
                                            playVideo(mergedPath);
                                            updateRemoveLastPosition();
                                        }
                                    });

                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordButton.setClickable(true);
                                            progressDialog.dismiss();

                                            Toast.makeText(RecordActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
                                            playVideo(filePath);
                                            updateRemoveLastPosition();
                                        }
                                    });

                                }
                        }

                        @Override
                        public void onProgress(float progress) {

                        }



                    });


                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public  void onSurfaceTextureAvailable(SurfaceTexture st) {
        CameraController.getInstance().openCamera(st, cameraFacing, renderer);

    }

    /**
     * Starts from a default of 90 degrees for camera 0 and 270 for any other. From API 21 the
     * camera2 SENSOR_ORIENTATION of the camera whose id is the given number replaces it; if that
     * read fails the default stays.
     */
    private int getCameraOrientation(int cameraNumber) {
        int degrees = cameraNumber == 0 ? 90 : 270;

        if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics cameraCharacteristics = cm.getCameraCharacteristics(String.valueOf(cameraNumber));
                int cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                degrees = cameraOrientation;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        return degrees;

    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        PlaybackManager.get(this).setSurface(surface);
    }
    @Override
    public void onIndicatorVisibilityChanged(final boolean isVisible) {
        if (annulusView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible) {
                        annulusView.setVisibility(View.VISIBLE);
                    } else {
                        annulusView.setVisibility(View.INVISIBLE);
                    }
                }
            });
         }
    }

    /**
     * Enters preview mode, frees the camera and resets the renderer's camera state before the file
     * plays, so only video is drawn.
     */
    private void playVideo(String currentMerge) {
        setPreviewState(true);
        CameraController.getInstance().closeCamera();
        renderer.setCameraFacing(0);
        renderer.resetCamera();
        videoPlayer.playFile(currentMerge);
    }

    /**
     * Restarting the chronometer from now at each take lets getElapsedSeconds measure the take's
     * own length.
     */
    private void setRecordingUi(final boolean isRecording) {

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (isRecording) {
                                  titleText.setVisibility(View.INVISIBLE);
                                  recordLayout.setVisibility(View.VISIBLE);
                                  recordTimer.setBase(SystemClock.elapsedRealtime());
                                  recordTimer.start();

                              } else {
                                  titleText.setVisibility(View.VISIBLE);
                                  recordLayout.setVisibility(View.INVISIBLE);
                                  recordTimer.stop();
                              }
                          }
                      }
        );
    }

    /**
     * Reads the chronometer's "MM:SS" text: "01:05" gives 1 * 60 + 5 = 65 seconds.
     */
    private int getElapsedSeconds(Chronometer chronometer) {

        return Integer.parseInt(chronometer.getText().toString().split(":")[0])*60 +
                Integer.parseInt(chronometer.getText().toString().split(":")[1]);
    }



    @Override
    public void onClick(View v ) {
       switch (v.getId()) {
           case R.id.back:
               onBackPressed();
               break;
           case R.id.complete_ok:
               openPublish();
               break;
           case R.id.switchCamera:
               switchCamera();
               break;
           case R.id.remove_last:
               // Remove-last drops the newest take, then re-merges the remaining segments behind a
               // modal dialog.
               RecordToolVideoPlayer.restorePosition.set(false);
               removeLastButton.setVisibility(View.INVISIBLE);
               PlaybackManager.get(this).pausePlayback();
               resetProgress();
               progressDialog = ProgressDialog.show(this, null, "执行中...", true);
               progressDialog.setCancelable(false);
               mergeVideos();
               break;
            case R.id.record:
                synchronized (recordLock) {
                    // First press starts the countdown; the next press ends the take.
                    if (!recordPressed) {
                        recordPressed = true;
                        startCountdown();
                        recordTipsText.setText(R.string.stop_record);
                        recordButton.setBackgroundResource(R.drawable.record_lz_pressed);
                    } else if (recordPressed) {
                        recordPressed = false;
                        finishRecording();
                        recordTipsText.setText(R.string.begin_record);
                        recordButton.setBackgroundResource(R.drawable.record_lz_press);
                    }
                }

               break;
           default:
               break;

       }
    }



    /**
     * Confirming deletes the whole project folder on a background thread and leaves through
     * super.onBackPressed, which skips this override so the dialog does not reopen.
     */
    public  void confirmDiscard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.discard_video);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        FileUtils.deleteRecursively(new File(projectPath.dir));
                    }
                }).start();
                RecordActivity.super.onBackPressed();
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }


    @Override
    public void onPrepared(String url, Object... objects) {


        videoPlayer.hideWidgets();
        if (!isPreviewMode) {
            prepareCamera();
            System.out.println("Debug-F cameraOrentation = " + cameraOrientation);
        }

        videoDuration = getVideoDuration();

        durationText.setText(TimeUtils.formatTime(videoDuration));
        RecordData lastRecordData = recordProgressView.getLastRecordData();
        if (lastRecordData != null) {
            System.out.println("Debug-F: seekto = " + lastRecordData.endProgress / 1000.0f * videoDuration);
            PlaybackManager.get(this).seekTo((long) ((lastRecordData.endProgress / 1000.0f) * videoDuration));
        }
        if (!thumbnailsLoaded) {
            updateThumbnails();
            thumbnailsLoaded   = true;
        }

    }

    @Override
    public void onStartClick(String url, Object... objects) {

    }

    @Override
    public void onStartError(String url, Object... objects) {

    }

    @Override
    public void onStopClick(String url, Object... objects) {

    }

    @Override
    public void onStopFullscreenClick(String url, Object... objects) {

    }

    @Override
    public void onResumeClick(String url, Object... objects) {

    }

    @Override
    public void onResumeFullscreenClick(String url, Object... objects) {

    }

    @Override
    public void onSeekbarClick(String url, Object... objects) {

    }

    @Override
    public void onSeekbarFullscreenClick(String url, Object... objects) {

    }

    @Override
    public void onPlaybackComplete(String url, Object... objects) {

        synchronized (recordLock) {
            if (recordPressed) {
                useRecorderDuration = false;
                recordPressed = false;
                stopped = true;
                recordButton.setBackgroundResource(R.drawable.record_lz_press);
                recordTipsText.setText(R.string.begin_record);
                finishRecording();
            }
        }
    }

    @Override
    public void onEnterFullscreen(String url, Object... objects) {

    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {

    }

    @Override
    public void onQuitSmallWindow(String url, Object... objects) {

    }

    @Override
    public void onEnterSmallWindow(String url, Object... objects) {

    }

    @Override
    public void onTouchSeekVolume(String url, Object... objects) {

    }

    @Override
    public void onTouchSeekPosition(String url, Object... objects) {

    }

    @Override
    public void onProgress(int currentPosition, String desitation, Object... objects) {
        if (isRecording && !stopped) {
            int currentTime = PlaybackManager.get(this).getCurrentPosition();
            int videoDuration = getVideoDuration();
            int pix = (int) (1000 * (1.0f * currentTime) / (videoDuration==0?1:videoDuration));
            recordProgressView.updateSegment(segmentIndex, segmentProgress, pix);
        }
        currentRecordText.setText(TimeUtils.formatTime(PlaybackManager.get(this).getCurrentPosition()));


    }

    /**
     * Returns 0 when the player throws IllegalStateException, which the division guards elsewhere
     * allow for.
     */
    public int getVideoDuration() {
        int videoDuration = 0;
        try {
            videoDuration = PlaybackManager.get(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return videoDuration;
    }

    /**
     * Sets the renderer's orientation, facing and non-preview mode before the camera opens, so the
     * first frames are drawn correctly.
     */
    private void prepareCamera() {
        cameraOrientation = getCameraOrientation(cameraFacing);
        if (cameraOrientation >= 0) {
            renderer.setCameraOrientation(cameraOrientation);
        }
        renderer.setCameraFacing(cameraFacing);
        renderer.setPreviewMode(false);
        CameraController.getInstance().openCamera(renderer.getSurfaceTexture(), cameraFacing, renderer);
    }

    @Override
    public void onRelease() {

    }


    /**
     * Runs on the CameraController worker; useRecorderDuration is reset so a normal stop uses the
     * live position.
     */
    private void onCountdownDone() {
        startRecording();
        useRecorderDuration = true;

    }

    /**
     * Readies the camera and pauses playback, then counts down three seconds with the record
     * button disabled so a second press cannot land mid-countdown.
     */
    private void startCountdown() {
        prepareCamera();
        countdownText.setVisibility(View.VISIBLE);
        completeButton.setVisibility(View.INVISIBLE);
        recordButton.setClickable(false);

        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // millisUntilFinished / 1000 is integer division before rounding, so 2950
                        // shows 2.
                        countdownText.setText(String.valueOf(Math.round(millisUntilFinished/1000)));
                    }
                });

            }

            @Override
            public void onFinish() {
                // The take starts on the camera worker: playback resumes first, so recording and
                // playback begin from the same position.
                CameraController.getInstance().getWorker().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackManager.resume(RecordActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countdownText.setText(String.valueOf(0));
                                countdownText.setVisibility(View.INVISIBLE);
                            }
                        });

                        onCountdownDone();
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

        PlaybackManager.pause(this);

    }

    /**
     * Called on the UI thread. It shows a modal dialog, stops the renderer's recording and pauses
     * playback, then hands the stop and merge to the CameraController worker so they run in order
     * after the take's start.
     */
    private void finishRecording() {
        System.out.println("Debug-F: touchRecordEnd");
        progressDialog = ProgressDialog.show(this, null, "执行中...", true);
        progressDialog.setCancelable(false);
        recordButton.setClickable(false);
        renderer.stopRecording();
        PlaybackManager.get(this).pausePlayback();
        completeButton.setVisibility(View.VISIBLE);
        setRecordingUi(false);

        CameraController.getInstance().getWorker().post(new Runnable() {
                @Override
                public void run() {
                    int result = -1;
                    // The take's end is the live playback position after a user stop, or the
                    // cached full duration when playback ran out.
                    int videoDuration = useRecorderDuration?PlaybackManager.get(RecordActivity.this).getCurrentPosition() : RecordActivity.this.videoDuration;
                    if ((result = stopRecording(videoDuration)) >= 0) {
                        mergeVideos();
                    }
                }
            });

    }

}
