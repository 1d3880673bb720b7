/*
 * Feeds an OpenGL ES texture into the surface-input encoder it inherits, doing all codec and GL
 * work on one dedicated thread with its own Looper. The constructor starts that thread and blocks
 * until run() has created the handler. After that, start, stop, updateEglMapping, clearEffect and
 * each onFrameAvailable callback post messages, which run in order on that thread. A start message
 * opens the encoder. An EGL update binds a shared context and texture to a window surface over the
 * encoder's input surface. Each render message drains encoder output and draws the texture with
 * the current rotations. release quits the looper, after which run() closes the encoder and frees
 * EGL state.
 */
package cn.talroro.playerlibrary.video.encoder;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.talroro.playerlibrary.Encoder;
import cn.talroro.playerlibrary.opengles.egl.EglCore;
import cn.talroro.playerlibrary.opengles.egl.WindowSurface;
import cn.talroro.playerlibrary.opengles.model.VideoMapping;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TextureEncoder extends AvcEncoder implements SurfaceTexture.OnFrameAvailableListener, Runnable {
    private static final String TAG = "TextureEncoder";
    public static final String ExceptionVideoEncoderHelperStartFailed = "VideoEncoderHelper start failed";
    public static final String ExceptionTextureEncoderOpenFailed = "TextureEncoder openEncoder failed";

    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_UPDATE_EGL = 2;
    private static final int MSG_RENDER = 3;
    private static final int MSG_QUIT = 4;

    // View setting
    protected float[] mViewMatrix = new float[16];
    protected float[] mProjectionMatrix = new float[16];
    // effect setting
    private AtomicBoolean mIsMirrorEffect = new AtomicBoolean(false);
    private AtomicBoolean mIsPortraitEffect = new AtomicBoolean(false);
    // GL Model
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private VideoMapping mVideoModel;
    // Render Thread
    private volatile EncoderHandler mHandler = null;
    private final Thread mThread;

    public TextureEncoder(final Callback callback) throws Exception {
        super(callback);
        // mediacodec handler
        mThread = new Thread(this);
        mThread.start();
        // Blocks until run() publishes the handler and calls notifyAll, so the public methods
        // never see a null handler right after construction.
        synchronized(this) {
            if (mHandler == null) {
                wait();
            }
        }
    }

    public void release(){
        // run() frees the encoder and EGL once the loop ends, and join waits for that cleanup to
        // finish.
        mHandler.sendEmptyMessage(MSG_QUIT);
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void start(final MediaFormat format) throws Exception {
        // openEncoder runs on the render thread. This must be posted before updateEglMapping,
        // because initEgl wraps getSurface(), which openEncoder creates. Errors from openEncoder
        // are only printed by handleStartMessage.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START, format));
    }

    public void stop() {
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    public void updateEglMapping(final EGLContext context, int textureID) {
        // The texture ID travels in both arg1 and arg2, but the handler reads only arg1.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_EGL, textureID, textureID, context));
    }

    public void clearEffect(){
        // Posted so the model changes on the GL thread. handleRenderMessage also clears the matrix
        // at the start of every frame.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoModel != null) {
                    mVideoModel.clearModelMatrix();
                }
            }
        });
    }

    public void setMirrorEffect(boolean enabled){
        mIsMirrorEffect.set(enabled);
    }

    public void setPortraitEffect(boolean enabled){
        mIsPortraitEffect.set(enabled);
    }

    @Override
    public void run() {
        // The looper must be prepared before the handler is created so the handler binds to this
        // thread.
        Looper.prepare();
        synchronized(this) {
            mHandler = new EncoderHandler(this);
            notifyAll();
        }
        Looper.loop();
        // Once the loop quits, pending messages are dropped and the handler is nulled so
        // onFrameAvailable stops posting. The encoder and EGL are then released on the same thread
        // that used them.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        handleStopMessage();
        Log.d(TAG, "TextureEncoder stopped >>>>>>>>>>>>>>>>>>>> !");
    }

    private void initEgl(EGLContext context, int textureID) {
        // flush old
        flushEncoder();
        // create new
        mEglCore = new EglCore(context, 1);
        // Wraps the encoder's input surface, so everything drawn here becomes encoder input.
        mWindowSurface = new WindowSurface(mEglCore, getSurface(), false);
        mWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mWindowSurface.getWidth(), mWindowSurface.getHeight());
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        mVideoModel = new VideoMapping(textureID);
        try {
            mVideoModel.build();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed build leaves mVideoModel null, and render then skips frames until the next
            // EGL update.
            mVideoModel = null;
        }
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
    }

    private void releaseEgl() {
        if (mVideoModel != null) {
            mVideoModel.destroy();
            mVideoModel = null;
        }

        if (mWindowSurface != null) {
            // The surface is made current before release so GL teardown runs against this context.
            mWindowSurface.makeCurrent();
            mWindowSurface.release();
            mWindowSurface = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    private void handleUpdateEglMapping(EGLContext context, int textureID) {
        // The first update builds everything. Later updates keep the WindowSurface, still over the
        // same encoder surface, but rebuild its EGL surface, the model and the core against the
        // new shared context.
        if (mWindowSurface == null) {
            initEgl(context, textureID);
        } else {
            // release old eglSurface
            if (mWindowSurface != null) {
                mWindowSurface.releaseEglSurface();
            }

            if (mVideoModel != null) {
                mVideoModel.destroy();
                mVideoModel = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
            // create new
            mEglCore = new EglCore(context, 1);
            mWindowSurface.recreate(mEglCore);
            mWindowSurface.makeCurrent();
            GLES20.glViewport(0, 0, mWindowSurface.getWidth(), mWindowSurface.getHeight());
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            mVideoModel = new VideoMapping(textureID);
            try {
                mVideoModel.build();
            } catch (Exception e) {
                e.printStackTrace();
                mVideoModel = null;
            }
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.setIdentityM(mProjectionMatrix, 0);
            // flush old
            flushEncoder();
        }
    }

    private void handleStartMessage(MediaFormat format) {
        try {
            openEncoder(format);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleStopMessage(){
        closeEncoder();
        releaseEgl();
    }

    private void handleRenderMessage(SurfaceTexture surface) {
        // Frames are dropped until both the encoder surface and the model exist.
        if (mWindowSurface == null || mVideoModel == null) {
            return;
        }
        mWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mWindowSurface.getWidth(), mWindowSurface.getHeight());
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending: the source and destination colours are summed.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        // effect
        mVideoModel.clearModelMatrix();
        if(mIsMirrorEffect.get()){
            mVideoModel.setRotate(180, 0f, 1f,0f);
        }
        if(mIsPortraitEffect.get()){
            mVideoModel.setRotate(-90, 0f, 0f,1f);
        }
        // Drains one encoder output before drawing. The pts queued is always 0, so every packet
        // sent to the callback carries 0.
        encodeFrame(null, 0);
        mVideoModel.render(mViewMatrix, mProjectionMatrix, surface);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Swapping buffers submits the drawn frame to the encoder's input surface.
        mWindowSurface.swapBuffers();
    }

    private static class EncoderHandler extends Handler {
        /**
         * A weak reference keeps the handler from holding the encoder alive. handleMessage calls
         * get() without a null check.
         */
        private WeakReference<TextureEncoder> encoderReference = null;

        public EncoderHandler(TextureEncoder encoder) {
            encoderReference = new WeakReference<TextureEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    encoderReference.get().handleStartMessage((MediaFormat)msg.obj);
                    break;
                case MSG_STOP:
                    encoderReference.get().handleStopMessage();
                    break;
                case MSG_UPDATE_EGL:
                    encoderReference.get().handleUpdateEglMapping((EGLContext) msg.obj, msg.arg1);
                    break;
                case MSG_RENDER:
                    encoderReference.get().handleRenderMessage((SurfaceTexture)msg.obj);
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop in run(), which then runs the cleanup.
                    Looper.myLooper().quit();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        // The volatile field is copied once so the null check and the send use the same handler.
        final EncoderHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_RENDER, surface));
    }
}
