package com.brivanix.kuaiya.ui.activity.recordtool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.FrameRecorder;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.TextureStateListener;

/**
 * Plain stand-in for the GL renderer that composes the clip and the camera ring and feeds the
 * frame recorder: it makes no GL calls, offers a camera texture that nothing draws and no output
 * surface, and hands out a small blank bitmap as the current frame.
 */
public class GLRecordRenderer {
    public GLRecordRenderer(Context context, RecordToolVideoPlayer player) {
    }

    /** The camera texture the preview goes to; without GL nothing reads it. */
    public SurfaceTexture createPrograms() {
        return new SurfaceTexture(0);
    }

    public Surface getSurface() {
        return null;
    }

    /** There is no camera texture or output surface to report; the player shows its own view. */
    public void setCallback(TextureStateListener listener) {
    }

    public void setCallback(FrameRecorder recorder) {
    }

    public void setRatio(float orientationDeg) {
    }

    public void readRawText(int cameraFacing) {
    }

    public void setSwapped(boolean swapped) {
    }

    public void initFilters() {
    }

    public void setupGl() {
    }

    /** Runs the event at once: there is no GL thread. */
    public void queueEvent(Runnable event) {
        event.run();
    }

    public void updateRingLayout(boolean big) {
    }

    public void setRingSize(float size) {
    }

    public Bitmap getFrameBitmap() {
        return Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    }
}
