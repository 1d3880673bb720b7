/*
 * Runs a dedicated GL thread whose EGL context is created sharing the one passed in, and drives a
 * GLSurfaceView.Renderer on it without a GLSurfaceView. Other threads queue renderer and surface
 * changes as Messages under mStatusLock. On each pass the thread drains the queue, then draws one
 * frame to the registered window surface, or to a small offscreen surface when there is none, and
 * waits briefly. setRenderer starts the thread, and release ends the loop, after which the thread
 * frees the window surface and the EGL objects.
 */
package cn.talroro.playerlibrary.video;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.opengles.egl.EglCore;
import cn.talroro.playerlibrary.opengles.egl.OffscreenSurface;
import cn.talroro.playerlibrary.opengles.egl.WindowSurface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class VIO implements Runnable {
    public static final String TAG = "VIO";

    private static final int MSG_REGISTER_SURFACE   = 0;
    private static final int MSG_UNREGISTER_SURFACE = 1;
    private static final int MSG_REGISTER_RENDERER  = 2;

    private final AtomicBoolean mIsRunning  = new AtomicBoolean(false);
    private final AtomicBoolean mIsReleased = new AtomicBoolean(false);
    /**
     * Guards messageList and mPreviewSurface; the render thread holds it for a whole pass and
     * gives it up only inside wait.
     */
    private final Object mStatusLock = new Object();
    private final Thread mThread;

    private final EGLContext mEglContext;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private OffscreenSurface mOffscreenSurface;
    private Surface mPreviewSurface;

    /**
     * Pending commands, filled by setRenderer and updatePreviewSurface and consumed in queue order
     * by run.
     */
    protected ArrayList<Message> messageList = new ArrayList<Message>();
    private GLSurfaceView.Renderer renderer;
    private boolean isSetRenderer = false;

    public VIO(EGLContext glContext) {
        mEglContext = glContext;
        mThread = new Thread(this);
    }

    /**
     * Only flips flags: the loop stops after its current pass, teardown runs on the render thread,
     * and any later setRenderer is ignored.
     */
    public void release() {
        mIsRunning.set(false);
        mIsReleased.set(true);
    }

    public void setRenderer(GLSurfaceView.Renderer render) {
        if (mIsReleased.get()) {
            return;
        }

        synchronized (mStatusLock) {
            Message message = new Message();
            message.what = MSG_REGISTER_RENDERER;
            message.obj  = render;
            messageList.add(message);
        }

        // Only the first call starts the thread; later calls just queue a renderer swap.
        if (mIsRunning.compareAndSet(false, true)) {
            mThread.start();
        }
    }

    /**
     * Valid only once the render thread has run bindEgl; until then mEglCore is null.
     */
    public EGLContext getEglContext() {
        return mEglCore.getEGLContext();
    }

    public void updatePreviewSurface(Surface surface) {
        Log.d(TAG, "updatePreviewSurface");
        synchronized (mStatusLock) {
            // Acts only when the surface changes between null and non-null, so passing a second
            // non-null surface while one is registered has no effect.
            if ((surface == null) != (mPreviewSurface == null)) {
                if (surface != null) {
                    mPreviewSurface = surface;

                    Message message = new Message();
                    message.what = MSG_REGISTER_SURFACE;
                    message.obj  = surface;
                    messageList.add(message);
                } else {
                    mPreviewSurface = null;

                    Message message = new Message();
                    message.what = MSG_UNREGISTER_SURFACE;
                    message.obj  = null;
                    messageList.add(message);
                }
            }
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REGISTER_SURFACE:
                if (msg.obj != null) {
                    // The renderer learns the new window's size, and one swap puts a frame on the
                    // window straight away.
                    mWindowSurface = new WindowSurface(mEglCore, (Surface) msg.obj, false);
                    mWindowSurface.makeCurrent();
                    if (renderer != null) {
                        renderer.onSurfaceChanged(null, mWindowSurface.getWidth(), mWindowSurface.getHeight());
                    }
                    mWindowSurface.swapBuffers();
                }
                break;
            case MSG_UNREGISTER_SURFACE:
                if (mWindowSurface != null) {
                    mWindowSurface.release();
                    mWindowSurface = null;
                }
                break;
            case MSG_REGISTER_RENDERER:
                renderer = (GLSurfaceView.Renderer) msg.obj;
                // A newly set renderer gets onSurfaceCreated on the current context, then the
                // window size if a window exists; every callback gets null for its GL10 and
                // EGLConfig arguments.
                renderer.onSurfaceCreated(null, null);
                if (mWindowSurface != null) {
                    renderer.onSurfaceChanged(null, mWindowSurface.getWidth(), mWindowSurface.getHeight());
                }
            default:
                break;
        }
    }

    @Override
    public void run() {
        bindEgl();

        while (mIsRunning.get()) {
            synchronized (mStatusLock) {
                // consumer message
                Iterator<Message> iterator = messageList.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    handleMessage(message);
                    message.recycle();
                    iterator.remove();
                }

                if (mWindowSurface != null) {
                    mWindowSurface.makeCurrent();
                    renderer.onDrawFrame(null);
                    mWindowSurface.swapBuffers();
                } else {
                    mOffscreenSurface.makeCurrent();
                    renderer.onDrawFrame(null);
                    mOffscreenSurface.swapBuffers();
                }

                try {
                    // Waiting releases the lock so other threads can queue messages, and spaces
                    // passes at about 8 ms plus draw time.
                    mStatusLock.wait(8);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mWindowSurface != null) {
            try {
                // makeCurrent may fail once the window is gone; the error is swallowed so release
                // still runs.
                mWindowSurface.makeCurrent();
            } catch (Exception e) {}
            mWindowSurface.release();
            mWindowSurface = null;
            mPreviewSurface = null;
        }

        freeEgl();
    }

    private void bindEgl() {
        mEglCore = new EglCore(mEglContext, 0);
        // The 64x64 offscreen surface gives the context a current target when no window is
        // registered, so frames can still be drawn.
        mOffscreenSurface = new OffscreenSurface(mEglCore, 64, 64);
        mOffscreenSurface.makeCurrent();
    }

    private void freeEgl() {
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
}
