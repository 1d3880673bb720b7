/*
 * Drives the Tencent UGC camera recorder for a screen: the constructor adds a preview view to the
 * given root and sets up the project folder, and startPreview obtains the recorder, which most
 * other methods need and skip while it is null. Starting, stopping, filters, camera switches and
 * release are posted through an EventListener, and the recorder's own callbacks are forwarded to a
 * RecordCallback through the same executor. The recording flag, the last progress value and the
 * background music path and duration are shared between these calls. Each finished recording is
 * reported once and its parts are then deleted.
 */
package com.brivanix.kuaiya.clip.record;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.library.event.EventListener;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RecordMiddleware implements TXRecordCommon.ITXBGMNotify, TXRecordCommon.ITXVideoRecordListener {

    /**
     * Static, so every instance shares it and each construction replaces it; recordings are
     * written under its rootDir.
     */
    private static RecordProjectManager.ProjectPath projectPath;
    private Context context;
    private TXCloudVideoView videoView;
    private TXUGCRecord recorder;
    private boolean recording = false;
    private EventListener executor;
    private RecordCallback callback;
    /**
     * Last progress delivered while a callback was set; it is reported as the duration in
     * onRecordComplete.
     */
    private long lastProgress;
    /**
     * When null or empty, playBgm and resumeRecord leave background music alone.
     */
    private String bgmPath;
    /**
     * Length returned by setBGM, used as the end point for BGM playback.
     */
    private int bgmDuration;
    /**
     * resumeRecord compares this with bgmPath: a new track plays from 0, while the same track
     * resumes where it paused.
     */
    private String lastBgmPath;
    private boolean lastPartDeleted = false;

    public RecordMiddleware(Context context, ViewGroup vRoot, String dir) {
        this.context = context;
        videoView = new TXCloudVideoView(context);
        videoView.enableHardwareDecode(true);
        executor = new EventListener();
        vRoot.addView(videoView);
        projectPath = new RecordProjectManager.ProjectPath(dir);
        // The project folder is made with its parents: the home folder may not exist yet.
        new File(projectPath.rootDir).mkdirs();
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;    }

    /**
     * The recorder only exists after this call; the listener is attached before the preview starts
     * so that no recorder events are missed.
     */
    public void startPreview(boolean isFrontCamera) {
        recorder = TXUGCRecord.getInstance(context);
        recorder.setVideoRecordListener(this);
        videoView.enableHardwareDecode(true);
        TXRecordCommon.TXUGCSimpleConfig config = new TXRecordCommon.TXUGCSimpleConfig();
        config.videoQuality = 1;
        config.isFront = isFrontCamera;
        // Minimum 500 and maximum 60000 (60 seconds at millisecond units) per recording.
        config.minDuration = 500;
        config.maxDuration =60000;
        recorder.startCameraSimplePreview(config, videoView);

        // Called after the recorder is assigned, since setBeautyEnabled does nothing while it is
        // null.
        setBeautyEnabled(true);

    }

    public void stopPreview() {
        if (recorder != null) {
            recorder.stopCameraPreview();
        }
    }

    /**
     * An active recording and its BGM are stopped first, then the listener is detached before the
     * parts are deleted and the recorder released.
     */
    public void release() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    if (recording) {
                        recorder.stopBGM();
                        recorder.stopRecord();
                        recording = false;
                    }
                    recorder.setVideoRecordListener(null);
                    recorder.getPartsManager().deleteAllParts();
                    recorder.release();
                }
            }
        });
    }

    // Decodes the resource at the density of its raw file so it is not rescaled.
    private Bitmap decodeRawBitmap(Resources res, int id) {
        TypedValue value = new TypedValue();
        // Opening the raw resource fills value with the file's density; the stream itself is not
        // needed and is closed at once.
        InputStream is = res.openRawResource(id, value);
        try {
            is.close();
        } catch (IOException e) {
            Log.w("RecordMiddleWare", "close raw resource failed", e);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Setting the target density equal to the source density makes the decode produce no
        // scaling.
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(res, id, opts);
    }

    /**
     * Indices 1 to 8 map to filter drawables; any other index, 0 included, yields null, which
     * setFilter passes to the recorder unchanged.
     */
    private Bitmap getFilterBitmap(int index) {
        Bitmap bitmap = null;
        switch (index) {
            case 1:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_langman);
                break;
            case 2:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_qingxin);
                break;
            case 3:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_weimei);
                break;
            case 4:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_fennen);
                break;
            case 5:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_huaijiu);
                break;
            case 6:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_landiao);
                break;
            case 7:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_qingliang);
                break;
            case 8:
                bitmap = decodeRawBitmap(context.getResources(), R.drawable.filter_rixi);
                break;
        }
        return bitmap;
    }

    public void pauseRecord() {
        if (recorder != null) {
            recorder.pauseBGM();
            recorder.pauseRecord();
        }
    }

    public void resumeRecord() {
        if (recorder != null) {
            if (!TextUtils.isEmpty(bgmPath)) {
                // Example: after a switch from track X to track Y, Y differs from lastBgmPath X,
                // so Y plays from 0 and is remembered; on the next resume it is resumed instead.
                if (lastBgmPath == null || !bgmPath.equals(lastBgmPath)) {
                    recorder.playBGMFromTime(0, bgmDuration);
                    lastBgmPath = bgmPath;
                } else {
                    recorder.resumeBGM();
                }
            }
            recorder.resumeRecord();
        }

    }

    public void setFilter(final int index) {
        // Decoded in the caller before posting; only the recorder call goes through the executor.
        final Bitmap filter = getFilterBitmap(index);
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    recorder.setFilter(filter);
                }
            }
        });
    }


    /**
     * Stops any current track before loading bgmPath, then registers this object for BGM events
     * and plays from the given time to the track's end.
     */
    private void playBgm(int time) {
        if (!TextUtils.isEmpty(bgmPath)) {
            recorder.stopBGM();
            bgmDuration = recorder.setBGM(bgmPath);
            recorder.setBGMNofify(this);
            recorder.playBGMFromTime(time, bgmDuration);
        }
    }


    public void startRecording() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                // The file name is the current time in milliseconds, so each start gets a new
                // file: <rootDir>/<millis>.mp4.
                String path = projectPath.rootDir + File.separator + System.currentTimeMillis() + ".mp4";
                startRecordToFile(path);
                // Runs whether or not startRecordToFile actually started a recording.
                playBgm(0);
            }
        });
    }

    private void startRecordToFile(String path) {
        String videoPath = path;
        // Every ".mp4" in the path becomes ".jpg"; for dir/123.mp4 the cover is dir/123.jpg.
        String coverPath = videoPath.replace(".mp4", ".jpg");
        // The recording flag rejects a second start while one is running. It is cleared by
        // stopRecording or when the recording completes.
        if (!recording && recorder != null) {
            recording = true;
            recorder.startRecord(videoPath, coverPath);
        }
    }


    public void stopRecording() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (recording && recorder != null) {
                    recorder.stopBGM();
                    recorder.stopRecord();
                    recording = false;
                }
            }
        });
    }

    /**
     * Runs directly on the caller rather than through the executor.
     */
    public void deleteLastPart2() {
        if (recorder != null) {
            lastPartDeleted = true;
            recorder.getPartsManager().deleteLastPart();
        }
    }

    private void setBeautyEnabled(boolean enabled) {
        if (recorder != null) {
            if (enabled) {
                // Enabled passes fixed nonzero levels; disabled passes all zeros.
                recorder.setBeautyDepth(0, 9, 8, 8);
            } else {
                recorder.setBeautyDepth(0, 0, 0, 0);
            }
        }
    }

    public void switchCamera(final boolean isFront) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    recorder.switchCamera(isFront);
                }
            }
        });
    }

    public long getRecordedDuration() {
        // Returns 0 before startPreview has created the recorder.
        return recorder != null ? recorder.getPartsManager().getDuration() : 0L;
    }

    @Override
    public void onRecordEvent(final int event, final Bundle param) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onRecordEvent(event, param);
            }
        });
    }

    @Override
    public void onRecordProgress(final long milliSecond) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onRecordProgress(milliSecond);
                    // Updated only when a callback is set, so progress seen without a callback is
                    // not kept.
                    lastProgress = milliSecond;
                }
            }
        });
    }

    @Override
    public void onRecordComplete(final TXRecordCommon.TXRecordResult txRecordResult) {
        Log.w("RecordMiddleWare", "onRecordComplete() called with: txRecordResult mRecordCallback = " + callback);

        executor.post(new Runnable() {
            @Override
            public void run() {
                // Clears the flag so that the next startRecording is accepted even if
                // stopRecording was never called.
                recording = false;
                if (callback != null) callback.onRecordComplete(txRecordResult.retCode, txRecordResult.descMsg,
                        txRecordResult.videoPath, txRecordResult.coverPath, lastProgress);
                if (recorder != null) {
                    // Runs after the callback, so the reported result is delivered before the
                    // recorded parts are discarded.
                    recorder.getPartsManager().deleteAllParts();
                }
            }
        });
    }

    @Override
    public void onBGMStart() {

    }

    @Override
    public void onBGMProgress(long l, long l1) {

    }

    @Override
    public void onBGMComplete(int i) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                // Pauses rather than stops at the end of the track, so a later resumeRecord with
                // the same path calls resumeBGM.
                recorder.pauseBGM();
            }
        });
    }
}
