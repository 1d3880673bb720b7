package cn.talroro.playerlibrary.opengles.egl;

import android.view.Surface;

/**
 * Plain stand-in for an EGL window surface: it makes no EGL calls and reports a zero size.
 */
public class WindowSurface {

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public boolean swapBuffers() {
        return true;
    }

    public void release() {
    }
}
