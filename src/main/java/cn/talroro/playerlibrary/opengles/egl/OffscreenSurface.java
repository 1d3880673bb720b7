package cn.talroro.playerlibrary.opengles.egl;

/**
 * Plain stand-in for an EGL pbuffer surface: it makes no EGL calls.
 */
public class OffscreenSurface {

    public OffscreenSurface(EglCore eglCore, int width, int height) {
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return true;
    }

    public void release() {
    }
}
