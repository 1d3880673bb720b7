/*
 * Keeps one SurfaceTexture and its Surface alive while a TextureView detaches and reattaches. From
 * Jelly Bean on, attachTexture and restoreTexture clear both release flags. onTextureDestroyed
 * sets one flag and onHostDestroy the other, and whichever runs second releases the pair. Below
 * Jelly Bean each texture is wrapped anew and released when destroyed.
 */
package com.brivanix.kuaiya;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

public class TextureSurfaceHelper {
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    private boolean releaseOnDetach = true;
    private boolean releaseOnDestroy = true;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean attachTexture(SurfaceTexture surfaceTexture, TextureView view) {
        boolean needNotify = true;
        // TextureView.setSurfaceTexture needs API 16, so older versions can only wrap the supplied
        // texture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            surface = new Surface(surfaceTexture);
        } else {
            releaseOnDetach = false;
            releaseOnDestroy = false;
            // A kept texture goes back into the view and false is returned, since the Surface
            // already targets it; the supplied texture is not stored.
            if (this.surfaceTexture != null) {
                view.setSurfaceTexture(this.surfaceTexture);
                needNotify = false;
            } else {
                this.surfaceTexture = surfaceTexture;
                surface = new Surface(this.surfaceTexture);
            }
        }
        return needNotify;
    }

    public int onTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returns 0 after releasing below API 16, 2 when the kept texture is destroyed, and 1 for
        // any other texture, which is left alone.
        int ret = 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            releaseSurfaces();
            ret = 0;
        } else {
            if (surfaceTexture == this.surfaceTexture) {
                releaseOnDetach = true;
                if (releaseOnDestroy) {
                    releaseSurfaces();
                }
                ret = 2;
            }
        }
        return ret;
    }

    private void releaseSurfaces() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        // Nulled so the next attach builds a fresh pair.
        surfaceTexture = null;
        surface = null;
    }

    public void onHostDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            releaseSurfaces();
        } else {
            releaseOnDestroy = true;
            if (releaseOnDetach) {
                releaseSurfaces();
            }
        }
    }

    /**
     * Null before the first attach or after a release.
     */
    public Surface getSurface() {
        return surface;
    }

    public void restoreTexture(TextureView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            releaseOnDetach = false;
            releaseOnDestroy = false;
            if (this.surfaceTexture != null) {
                view.setSurfaceTexture(this.surfaceTexture);
            }
        }
    }
}
