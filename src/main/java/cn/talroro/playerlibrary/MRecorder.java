/*
 * Records camera video and microphone audio into an MP4 file through MediaMuxer on one worker
 * thread. open stores the file name and starts the worker, which sets up EGL, the camera texture,
 * the video encoder and the muxer. It then loops under mStatusLock: it applies queued
 * preview-surface messages, and while encoding it gives each pass either to rendering the camera
 * texture into the encoder surface or to reading microphone samples, whichever stream's clock is
 * behind. It also draws the texture to the preview surface. The encoder callbacks add tracks and
 * start the muxer once both formats are known. close clears mIsRunning and waits for the worker to
 * finish its teardown.
 */
package cn.talroro.playerlibrary;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.audio.AudioEncoder;
import cn.talroro.playerlibrary.audio.Microphone;
import cn.talroro.playerlibrary.opengles.egl.EglCore;
import cn.talroro.playerlibrary.opengles.egl.OffscreenSurface;
import cn.talroro.playerlibrary.opengles.egl.WindowSurface;
import cn.talroro.playerlibrary.opengles.model.VideoModel;
import cn.talroro.playerlibrary.video.camera.OpenGLESCamera;
import cn.talroro.playerlibrary.video.encoder.AvcEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class MRecorder implements Encoder.Callback, Runnable {

    public static final String TAG = "MRecorder";

    // Preview surface messages
    private static final int MSG_REGISTER_SURFACE = 0;
    private static final int MSG_UNREGISTER_SURFACE = 1;

    static {
        // Loads the native libraries when the class is first initialized, ijkffmpeg before
        // mplayer.
        try {
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("mplayer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String filename = null;
    /**
     * Native recorder handle from create, freed by release.
     */
    private long mRecorder = 0;
    private final Context context;
    private final Thread mThread;
    private final EventListener eventListener;

    /**
     * Identity matrices passed to every camera texture render, for both the encoder and the
     * preview.
     */
    protected float[] viewMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];
    /**
     * mIsRunning keeps the worker loop going; mIsStopped is set by the worker once its loop has
     * ended; mIsEncoding switches encoding on and off without ending the loop.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private final AtomicBoolean mIsStopped = new AtomicBoolean(false);
    private final AtomicBoolean mIsEncoding = new AtomicBoolean(false);
    /**
     * Guards messageList and the whole loop body; the worker waits on it while idle, and callers
     * notify it to wake the worker.
     */
    private final Object mStatusLock = new Object();

    // Micro
    private Microphone mMicrophone;

    // Camera
    private OpenGLESCamera mCamera;
    private VideoModel mCameraTexture;

    // Encoder
    private Surface mEncoderSurface;
    private AvcEncoder mEncoder;
    private AudioEncoder mAudioEncoder;
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;

    // Egl
    private EglCore mEglCore;
    private OffscreenSurface mOffscreenSurface;
    private WindowSurface mEncoderEglSurface;
    private WindowSurface mPreviewEglSurface;
    private Surface mPreviewSurface;
    /**
     * Preview surface changes queued by updatePreviewSurface and applied on the worker thread,
     * where the EGL context is current.
     */
    protected ArrayList<Message> messageList = new ArrayList<>();

    // Muxer
    private MediaMuxer mMuxer;

    /**
     * Event callback class
     */
    private final EventListener.Callback callback = new EventListener.Callback() {
        @Override
        public void onNotify(EventListener eventListener, Event event) {
        }
    };

    public MRecorder(Context context) throws Exception {
        this.context = context;
        mThread = new Thread(this);
        eventListener = new EventListener(callback);
        // The event listener's native pointer is handed to the native recorder; the callback
        // ignores every event.
        mRecorder = create(eventListener.getEventListener());

        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    /**
     * Stops the worker first, so the native handle is freed only after recording has ended.
     */
    public void release() {
        close();
        eventListener.release();
        release(mRecorder);
    }

    /**
     * A Thread can be started only once, so a recorder can be opened only once; setMediaFormat
     * must come first because the worker reads both formats.
     */
    public void open(final String filename) {
        this.filename = filename;
        mIsRunning.set(true);
        mThread.start();
    }

    public void close() {
        try {
            mIsRunning.set(false);
            // Keeps waking the worker, which may be in its 10 ms wait, until it reports stopped or
            // has died; join then waits for the teardown that follows the loop. If open was never
            // called, the thread is not alive and both steps return at once.
            while (!mIsStopped.get() && mThread.isAlive()) {
                synchronized (mStatusLock) {
                    mStatusLock.notifyAll();
                    mStatusLock.wait(1L);
                }
            }

            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "MRecorder >>>>>>>>>>>>>>>>>>>>>>>>>>>>> exit");
    }

    public void setMediaFormat(MediaFormat audioFormat, MediaFormat videoFormat) {
        this.audioFormat = audioFormat;
        this.videoFormat = videoFormat;
    }

    public void start()  {
        // Only sets the flag; the worker starts encoding on its next pass and opens the microphone
        // and audio encoder the first time audio gets a turn.
        mIsEncoding.set(true);
    }

    public void stop() {
        mIsEncoding.set(false);
    }

    public void updatePreviewSurface(Surface surface) {
        Log.d(TAG, "updatePreviewSurface");
        synchronized (mStatusLock) {
            // Acts only when a surface appears or disappears; replacing one non-null surface with
            // another is ignored.
            if ((surface == null) != (mPreviewSurface == null)) {
                if (surface != null) {
                    mPreviewSurface = surface;
                    Message message = new Message();
                    message.what = MSG_REGISTER_SURFACE;
                    message.obj = surface;
                    messageList.add(message);

                } else {
                    mPreviewSurface = null;
                    Message message = new Message();
                    message.what = MSG_UNREGISTER_SURFACE;
                    message.obj = null;
                    messageList.add(message);
                }

                // Wakes the worker so the message is handled without waiting out the idle timeout.
                mStatusLock.notifyAll();
            }
        }
    }

    private void handleMessage(Message message) {
        switch (message.what) {
            // Builds a window surface for the preview on the shared EGL core, sizes the viewport
            // to it and swaps once.
            case MSG_REGISTER_SURFACE: {
                if (message.obj != null) {
                    mPreviewSurface = (Surface) message.obj;
                    mPreviewEglSurface = new WindowSurface(mEglCore, (Surface) message.obj, false);
                    mPreviewEglSurface.makeCurrent();
                    GLES20.glViewport(0, 0, mPreviewEglSurface.getWidth(), mPreviewEglSurface.getHeight());
                    mPreviewEglSurface.swapBuffers();
                }

            } break;

            // mPreviewSurface is cleared when the message is queued and again here.
            case MSG_UNREGISTER_SURFACE: {
                if (mPreviewEglSurface != null) {
                    mPreviewEglSurface.makeCurrent();
                    mPreviewEglSurface.release();
                    mPreviewEglSurface = null;
                    mPreviewSurface = null;
                }

            } break;

            default: break;
        }
    }

    private int audioIndex = 0;
    private int videoIndex = 0;

    /**
     * Stream clocks used only to interleave the work: videoTime is videoFrameCount times 33333,
     * and audioTime is audioSampleCount times 22, each computed before its count advances.
     */
    private long audioTime = 0;
    private long videoTime = 0;

    private long audioSampleCount = 0;
    private long videoFrameCount = 0;

    /**
     * Set by the encoder format callbacks; the muxer is started once both are true, and at the end
     * it is stopped only in that case.
     */
    private boolean audioStreamOpen = false;
    private boolean videoStreamOpen = false;

    private VideoModel.TextureAvailableCallback textureAvailableCallback = new VideoModel.TextureAvailableCallback() {
        @Override
        public void onTextureAvailable() {
        }
    };

    @Override
    public void run() {
        // Setup order is EGL context, then camera texture, then encoder surface. If the camera
        // fails, the video encoder is skipped and mIsRunning is cleared, so the loop does not run
        // but teardown still does.
        openEgl();
        openCamera();
        if (mCamera != null) {
            openVideoEncoder();
        }

        try {
            // If the file cannot be opened, the loop is skipped and mMuxer stays null.
            mMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            mIsRunning.set(false);
        }

        while (mIsRunning.get()) {
            synchronized (mStatusLock) {
                // Waits at most 10 ms, and only when there is nothing to encode or preview, so an
                // idle recorder polls the flags at that interval.
                if (!mIsEncoding.get() && mPreviewEglSurface == null) {
                    try {
                        mStatusLock.wait(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // All queued preview messages are applied before drawing, each one recycled and
                // removed.
                Iterator<Message> iterator = messageList.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    handleMessage(message);
                    message.recycle();
                    iterator.remove();
                }

                if (mIsEncoding.get()) {

                    // The stream that is behind gets the turn, with video taking ties, and video
                    // is forced while audio's format is known but video's is not. Trace with
                    // 4096-byte reads, with that forcing case not in effect: video at 0, video at
                    // 0 (videoTime now 33333), audio at 0, 22528 and 45056, then 45056 >= 33333
                    // gives video.
                    if (audioTime >= videoTime || (!videoStreamOpen && audioStreamOpen)) {
                        mEncoderEglSurface.makeCurrent();
                        GLES20.glViewport(0, 0, mEncoderEglSurface.getWidth(), mEncoderEglSurface.getHeight());
                        videoTime = (long)(videoFrameCount * 33333.0f);
                        mEncoder.encodeFrame(null, videoFrameCount);
                        mCameraTexture.render(viewMatrix, projectionMatrix);
                        // The surface timestamp comes from the system clock, not from videoTime.
                        mEncoderEglSurface.setPresentationTime(System.nanoTime());
                        mEncoderEglSurface.swapBuffers();
                        ++videoFrameCount;

                    } else {
                        if (mMicrophone == null) {
                            openMicrophone();
                            openAudioEncoder();
                            // If either audio part fails to open, both are closed and encoding is
                            // switched off; continue leaves the synchronized block and skips the
                            // preview draw for this pass.
                            if (mMicrophone == null || mAudioEncoder == null) {
                                closeAudioEncoder();
                                closeMicrophone();
                                mIsEncoding.set(false);
                                continue;
                            }
                        }

                        audioTime = (long)(audioSampleCount * 22.0f);
                        byte[] data = mMicrophone.readSamples();
                        long millis = System.currentTimeMillis();
                        mAudioEncoder.encodeFrame(data,audioSampleCount);
                        // The count advances by a quarter of the bytes read, so a 4096-byte buffer
                        // adds 1024.
                        audioSampleCount += (data.length / 2 / 2);
                    }
                }

                // self display
                if (mPreviewEglSurface != null) {
                    // The preview draws the same camera texture on every pass, whether or not
                    // encoding is on.
                    mPreviewEglSurface.makeCurrent();
                    mCameraTexture.render(viewMatrix, projectionMatrix);
                    mPreviewEglSurface.swapBuffers();
                }
            }
        }

        // Set before teardown so close stops waking the worker; join in close then waits for the
        // release steps below.
        mIsStopped.set(true);

        if (mPreviewEglSurface != null) {
            mPreviewEglSurface.makeCurrent();
            mPreviewEglSurface.release();
            mPreviewEglSurface = null;
            mPreviewSurface = null;
        }

        // EGL is released last, after the window surfaces created on its core.
        closeVideoEncoder();
        closeAudioEncoder();
        closeMicrophone();
        closeCamera();
        closeEgl();

        if (mMuxer != null) {
            // stop is called only when both tracks were added, which is exactly when start was
            // called; release happens either way.
            if (audioStreamOpen && videoStreamOpen) {
                mMuxer.stop();
            }
            mMuxer.release();
        }
    }

    private void openEgl() {
        // A 64 by 64 offscreen surface makes the context current before any window surface exists.
        mEglCore = new EglCore(null, 0);
        mOffscreenSurface = new OffscreenSurface(mEglCore, 64, 64);
        mOffscreenSurface.makeCurrent();
    }

    private void closeEgl() {
        if (mOffscreenSurface != null) {
            mOffscreenSurface.makeCurrent();
            mOffscreenSurface.release();
            mOffscreenSurface = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    private void closeVideoEncoder() {
        if (mCameraTexture != null) {
            mCameraTexture.setFrameAvailableListener(null);
        }

        if (mEncoder != null) {
            mEncoder.closeEncoder();
            mEncoder = null;
        }
    }

    private void openVideoEncoder() {
        try {
            mEncoder = new AvcEncoder(this);
            // The frame rate comes from videoFormat and the bitrate is 2 * 1024 * 1024 =
            // 2,097,152; any failure here ends the worker loop.
            mEncoder.openEncoder(AvcEncoder.discoveryEncoder(
                    "video/avc",
                    mCamera.getCurrentFormat(),
                    videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE), 2 * 1024 * 1024, 1));

        } catch (Exception e) {
            e.printStackTrace();
            mIsRunning.set(false);
            return;
        }

        // The encoder's input surface is wrapped as an EGL window surface, so frames reach the
        // encoder by rendering into it.
        mEncoderSurface = mEncoder.getSurface();
        mEncoderEglSurface = new WindowSurface(mEglCore, mEncoderSurface, false);
        mEncoderEglSurface.makeCurrent();
        GLES20.glViewport(0, 0, mEncoderEglSurface.getWidth(), mEncoderEglSurface.getHeight());
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.closeCamera();
            mCamera = null;
        }
    }

    private void openCamera() {
        mCamera = new OpenGLESCamera();

        try {
            mCamera.openCamera(videoFormat);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera = null;
            mIsRunning.set(false);
            return;
        }

        // A failed texture build is only logged; the preview still starts on that texture.
        mCameraTexture = new VideoModel(textureAvailableCallback);
        try {
            mCameraTexture.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCameraTexture.clearModelMatrix();

        mCamera.startPreview(mCameraTexture);
    }

    private void openAudioEncoder() {
        // A failure leaves mAudioEncoder null, which the loop checks before switching encoding
        // off.
        try {
            mAudioEncoder = new AudioEncoder(this);
            mAudioEncoder.openEncoder(audioFormat);
        } catch (Exception e) {
            e.printStackTrace();
            mAudioEncoder = null;
        }
    }

    private void closeAudioEncoder() {
        if (mAudioEncoder != null) {
            mAudioEncoder.closeEncoder();
            mAudioEncoder = null;
        }
    }

    private void openMicrophone() {
        // A failure leaves mMicrophone null, so the loop retries opening only after encoding is
        // switched on again.
        try {
            mMicrophone = new Microphone(context);
            mMicrophone.open(audioFormat);
        } catch (Exception e) {
            e.printStackTrace();
            mMicrophone = null;
        }
    }

    private void closeMicrophone() {
        if (mMicrophone != null) {
            mMicrophone.close();
            mMicrophone = null;
        }
    }

    /**
     * Native Methods
     */
    private native long create(long eventListener);
    private native void open(String fileName, long recorder);
    private native void close(long recorder);
    private native void release(long recorder);
    private native void writeVideoFormat(MediaFormat mediaFormat, long recorder);
    private native void writeVideoFrame(ByteBuffer buffer, int size, long timestamp, boolean isKeyFrame, long recorder);
    private native void writeAudioFormat(MediaFormat mediaFormat, long recorder);
    private native void writeAudioFrame(ByteBuffer buffer, int size, long timestamp, boolean isKeyFrame, long recorder);

    @Override
    public int onEncodeAudio(Encoder encoder, MediaFormat mediaFormat) {
        Log.e(TAG, "Audio Format : " + mediaFormat.toString());
        // Whichever format callback arrives second starts the muxer, since MediaMuxer accepts
        // addTrack only before start.
        audioIndex = mMuxer.addTrack(mediaFormat);
        audioStreamOpen = true;
        if (audioStreamOpen && videoStreamOpen) {
            mMuxer.start();
        }
        return 0;
    }

    @Override
    public int onEncodeAudio(Encoder encoder, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, long timestamp, boolean isKeyFrame) {
        Log.d(TAG, "audio timestamp === " + bufferInfo.presentationTimeUs);
        // Samples that arrive before both tracks exist are dropped, so the file begins once both
        // encoders have reported formats.
        if (!(audioStreamOpen && videoStreamOpen)) {
            return 0;
        }
        mMuxer.writeSampleData(audioIndex, byteBuffer, bufferInfo);
        return 0;
    }

    @Override
    public int onEncodeVideo(Encoder encoder, MediaFormat mediaFormat) {
        Log.e(TAG, "video Format : " + mediaFormat.toString());
        videoIndex = mMuxer.addTrack(mediaFormat);
        videoStreamOpen = true;
        if (audioStreamOpen && videoStreamOpen) {
            mMuxer.start();
        }

        return 0;
    }

    @Override
    public int onEncodeVideo(Encoder encoder, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, long timestamp, boolean isKeyFrame) {
        Log.d(TAG, "video timestamp === " + bufferInfo.presentationTimeUs);
        // Same gate as for audio, writing to the video track index instead.
        if (!(audioStreamOpen && videoStreamOpen)) {
            return 0;
        }
        mMuxer.writeSampleData(videoIndex, byteBuffer, bufferInfo);
        return 0;
    }
}
