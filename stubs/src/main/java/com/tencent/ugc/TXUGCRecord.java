// Stand-in for Tencent LiteAV's TXUGCRecord (camera recorder with music and beauty filters): it
// opens no camera and records nothing, so stopRecord reports a failed recording (retCode -1, no
// video) to the listener. Music calls do nothing; setBGM reports a length of 0.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXUGCRecord {
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener listener;

    public static TXUGCRecord getInstance(Context context) {
        return new TXUGCRecord();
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

    public int startRecord(String videoPath, String coverPath) {
        return 0;
    }

    public int stopRecord() {
        if (listener != null) {
            TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
            result.retCode = -1;
            result.descMsg = "recording is not supported";
            listener.onRecordComplete(result);
        }
        return 0;
    }

    public boolean pauseRecord() {
        return true;
    }

    public boolean resumeRecord() {
        return true;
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
