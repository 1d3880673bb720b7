/*
 * Runs one camera preview and one recording pipeline, reached through getInstance, which creates a
 * shared instance on its first call. startPreview opens the camera on the EventListener's executor
 * and sets a fixed 640x480 preview on the given texture. It sets
 * RecordToolVideoPlayer.previewStarted once the first frame arrives, and stopPreview undoes this.
 * startRecording builds an MkvMuxer with audio and 352x288 frame encoders; when the frame encoder
 * reports ready it becomes the renderer's callback, so startPreview must have set the renderer
 * first.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.AudioEncoder2;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.Encoder2;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.FrameRecorder;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.MkvMuxer;
import com.brivanix.kuaiya.ui.activity.recordtool.GLRecordRenderer;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.event.EventListener;

import java.io.IOException;

public class CameraRecorder {

    private static CameraRecorder instance = null;
    boolean isRecording = false;
    /**
     * 摄像机
     */
    Camera camera;
    /**
     * True while no camera is open; startPreview acts only when it is true and stopPreview only
     * when it is false.
     */
    boolean previewStopped = true;
    /**
     * 等待第一帧的到来
     */
    boolean waitingFirstFrame = true;
    /**
     * 记录渲染信息
     */
    private GLRecordRenderer renderer;
    private MkvMuxer recorder;
    private String logTag = "Debug-F";
    /**
     * Ties the encoder lifecycle to the renderer: a FrameRecorder that reports ready is handed to
     * setActiveEncoder.
     */
    private final Encoder2.EncoderListener encoderListener = new Encoder2.EncoderListener() {
        @Override
        public void onPrepared(Encoder2 encoder) {
            Log.v(logTag, "onPrepared:encoder=" + encoder);
            if (encoder instanceof FrameRecorder) {
                setActiveEncoder((FrameRecorder) encoder);
            }
        }

        @Override
        public void onStopped(Encoder2 encoder) {
            Log.v(logTag, "onStopped:encoder=" + encoder);
            if (encoder instanceof FrameRecorder) {
                setActiveEncoder(null);
            }
        }
    };
    private MediaRecorder mediaRecorder;
    private EventListener eventListener;
    /**
     * Posts UI work such as toasts to the main thread from the executor thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraRecorder() {
        eventListener = new EventListener();
    }

    public EventListener getExecutor() {
        return eventListener;
    }
    public static CameraRecorder getInstance() {
        if (instance == null) {
            instance = new CameraRecorder();
        }
        return instance;
    }

    /**
     * The camera orientation (90 or 270 degrees) is passed on to the muxer as its orientation
     * hint.
     */
    public void startRecording(String path, Surface inputSurface, float orientation) {
        initRecord(path);
        if (recorder != null) {
            // The float orientation is truncated to int, e.g. 90.0 becomes 90; this is skipped
            // when initRecord failed and left recorder null.
            recorder.setOrientationHint((int) orientation);
        }
    }

    public void setPaused(boolean paused) {
        if (recorder != null) {
            recorder.setPaused(paused);
        }
    }

    /**
     * Returns -1 when the muxer is not running and 0 when it is; initRecord must already have
     * created the muxer.
     */
    public int getRecordState() {
        if (!recorder.isRunning()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Finishes the muxer whether or not it is running, unlike stopRecording, which checks first.
     */
    public void finishRecording() {
        if (recorder != null) {
            recorder.finish();
        }
    }

    /**
     * Ends the take. Returns -1 when no take is running, 0 when it was finished.
     */
    public int stopRecording() {
        if (recorder == null || !recorder.isRunning()) {
            return -1;
        }
        recorder.finish();
        return 0;
    }

    /**
     * Releases any earlier muxer, ignoring release errors, then builds a new one for path.
     */
    public void initRecord(String path){
        if(recorder != null) {
            try {
                recorder.release();
            }catch (Exception e){
                System.out.println("Debug-F: initRecord release failed");
            }
            recorder = null;
        }
        try {
            recorder = new MkvMuxer(path);
            // The encoders are created with the muxer and listener but not kept here; they report
            // back through encoderListener.
            new AudioEncoder2(recorder, encoderListener);
            new FrameRecorder(recorder, encoderListener, 352, 288);
            recorder.start();
        } catch (IOException e) {
            // On failure the half-built muxer is released and cleared, so the other methods see no
            // recorder.
            e.printStackTrace();
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (Exception ignored) {
                }
                recorder = null;
            }
        }
    }

    private void showOpenCameraError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), R.string.open_camera_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * 开始预览
     *
     * @param surfaceTexture 预览用的纹理
     * @param cameraId       对应具体的第几个Camera
     * @param renderer       renderer
     */
    public void startPreview(final SurfaceTexture surfaceTexture, final int cameraId, final GLRecordRenderer renderer) {
        // Camera work runs on the EventListener's executor, not on the caller's thread.
        eventListener.execute(new Runnable() {
            @Override
            public void run() {
                if (!previewStopped) {
                    return;
                }
                if (surfaceTexture == null) {
                    return;
                }
                Camera.Parameters params;
                try {
                    camera = Camera.open(cameraId);
                    params = camera.getParameters();
                } catch (Exception e) {
                    // If opening fails, a toast is shown and previewStopped stays true, so a later
                    // call can try again.
                    showOpenCameraError();
                    return;
                }
                // Reset so the first frame of this session marks the preview as started.
                waitingFirstFrame = true;
                CameraRecorder.this.renderer = renderer;
                params.setPreviewSize(640,480);
                params.setPictureSize(640,480);
                params.setRotation(90);
                renderer.setRingSize(0.75f);
                try {
                    // A failure here is only printed; the preview is still started.
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                previewStopped = false;
                camera.setParameters(params);
                camera.startPreview();
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null)
                            return;
                        // Only the first non-null frame sets the shared flag; later frames change
                        // nothing.
                        if (waitingFirstFrame) {
                            RecordToolVideoPlayer.previewStarted.set(true);
                            waitingFirstFrame = false;
                        }
                    }
                });
            }
        });

    }

    /**
     * codec可用后激活FrameRecorder
     */
    public void setActiveEncoder(FrameRecorder encoder) {
        // Only a non-null encoder is passed on, and the renderer must already have been set by
        // startPreview.
        if (encoder != null) {
            renderer.setCallback(encoder);
        }
    }

    public void stopPreview() {
        // Cleared at once on the calling thread; releasing the camera is queued on the executor.
        RecordToolVideoPlayer.previewStarted.set(false);
        eventListener.execute(new Runnable() {
            @Override
            public void run() {
                if (!previewStopped) {
                    // Stops the preview, detaches the frame callback and releases the camera, then
                    // marks the preview stopped so startPreview can open it again.
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                    previewStopped = true;
                }
            }
        });

    }

}
