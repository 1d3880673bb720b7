package cn.talroro.playerlibrary.opengles.egl;

import android.opengl.EGLContext;

/**
 * Plain stand-in for the EGL display and context holder: it makes no EGL calls and shares the
 * context it was given.
 */
public class EglCore {
    private final EGLContext sharedContext;

    public EglCore(EGLContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
    }

    public EGLContext getEGLContext() {
        return sharedContext;
    }

    public void release() {
    }
}
