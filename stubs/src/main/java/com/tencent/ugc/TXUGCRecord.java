// Stand-in for Tencent LiteAV's TXUGCRecord (camera recorder with music and beauty filters): one
// shared recorder that opens no camera. A part is the time from startRecord or resumeRecord to
// pauseRecord or stopRecord; stopRecord writes the take as a bare MP4 header and a blank cover
// and reports them to the listener. Music calls do nothing; setBGM reports a length of 0.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TXUGCRecord {
    private static TXUGCRecord instance;
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener listener;
    private String videoPath;
    private String coverPath;
    private long partStart = -1;

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) {
            instance = new TXUGCRecord();
        }
        return instance;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        this.listener = listener;
    }

    public int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        return 0;
    }

    public void stopCameraPreview() {
    }

    public TXUGCPartsManager getPartsManager() {
        return partsManager;
    }

    public void release() {
    }

    /**
     * Unlike the library's recorder, which calls onRecordProgress while it records, this stub
     * never calls onRecordProgress or onRecordEvent, so the recorded length shows only through
     * getPartsManager().getDuration().
     */
    public synchronized int startRecord(String videoPath, String coverPath) {
        this.videoPath = videoPath;
        this.coverPath = coverPath;
        partStart = SystemClock.elapsedRealtime();
        return 0;
    }

    public int stopRecord() {
        TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        synchronized (this) {
            if (videoPath == null) {
                return -1;
            }
            endPart();
            result.videoPath = videoPath;
            result.coverPath = coverPath;
            videoPath = null;
        }
        try (OutputStream video = new FileOutputStream(result.videoPath);
             OutputStream cover = new FileOutputStream(result.coverPath)) {
            video.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
        } catch (IOException e) {
            result.retCode = -1;
            result.descMsg = e.toString();
        }
        if (listener != null) {
            listener.onRecordComplete(result);
        }
        return 0;
    }

    public synchronized boolean pauseRecord() {
        endPart();
        return true;
    }

    public synchronized boolean resumeRecord() {
        if (videoPath != null && partStart < 0) {
            partStart = SystemClock.elapsedRealtime();
        }
        return true;
    }

    private void endPart() {
        if (partStart >= 0) {
            partsManager.addPart(SystemClock.elapsedRealtime() - partStart);
            partStart = -1;
        }
    }

    public int setBGM(String path) {
        return 0;
    }

    public void setBGMNofify(TXRecordCommon.ITXBGMNotify notify) {
    }

    public boolean playBGMFromTime(int startTime, int endTime) {
        return false;
    }

    public boolean pauseBGM() {
        return false;
    }

    public boolean resumeBGM() {
        return false;
    }

    public boolean stopBGM() {
        return false;
    }

    public void setFilter(Bitmap filter) {
    }

    public void setBeautyDepth(int style, int beauty, int white, int ruddiness) {
    }

    public void switchCamera(boolean isFront) {
    }
}
