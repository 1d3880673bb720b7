/*
 * Loads a thumbnail for the file at key: a video frame when isThumb is false, and getThumbnail
 * otherwise. It then turns the bitmap upright by the file's EXIF rotation, shows it and caches it
 * under key. Any exception is dropped silently.
 */
package com.brivanix.kuaiya.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brivanix.kuaiya.es.ui.chat2.ImageUtils2;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.easemob.util.ImageUtils;

class RotatedImageTask extends ImageLoadTask {

    private boolean isThumb;
    private ThumbnailLoader imageManager;

    public RotatedImageTask(String key, String filename, ImageView view, int type, boolean isThumb) {
        super(key, filename, view, type);
        this.isThumb = isThumb;

        imageManager = ThumbnailLoader.getInstance();
    }

    @Override
    public void run() {
        super.run();

        try {
            Bitmap bitmap = null;

            if (bitmap == null) {
                if (!isThumb) {
                    bitmap = imageManager.getVideoThumbnail(key, false);
                } else {
                    bitmap = imageManager.getThumbnail(key);
                }
            }

            int angle = ImageUtils2.getExifRotation(key);
            if (angle != 0) {
                Bitmap tempBitmap = bitmap;
                bitmap = ImageUtils.rotaingImageView(angle, bitmap);
                // The unrotated original is recycled once the rotated copy replaces it.
                tempBitmap.recycle();
                tempBitmap = null;
            }

            if (bitmap != null) {
                showBitmap(bitmap);
                // Cached under key alone, with no "[image]" or "[video]" prefix.
                ImageLoaderManager.getInstance().cacheBitmap(key, bitmap);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean runsOnOwnThread() {
        return false;
    }
}
