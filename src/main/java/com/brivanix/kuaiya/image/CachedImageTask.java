/*
 * Finds a thumbnail for one media item and shows it in the task's view. It first reads a cached
 * file named by the numeric id parsed from filePath, then asks the media store by that id, then
 * builds one from the file at key. A found bitmap goes to the in-memory cache. One that did not
 * come from the cached file is written back to that file as JPEG. Any exception or
 * OutOfMemoryError ends the task quietly.
 */
package com.brivanix.kuaiya.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.util.NetworkUtil;

import java.io.File;
import java.io.OutputStream;

class CachedImageTask extends ImageLoadTask {

    private boolean isImage;
    private ThumbnailLoader imageManager;

    public CachedImageTask(String key, String filename, ImageView view, int type, boolean isImage) {
        super(key, filename, view, type);
        this.isImage = isImage;

        imageManager = ThumbnailLoader.getInstance();
    }

    @Override
    public void run() {
        super.run();
        OutputStream fos = null;
        boolean shouldCompress = false;
        boolean htcDevice = NetworkUtil.isHtcDevice() ? true : false;
        try {
            boolean isFlv = false;
            if (key != null && key.toLowerCase().endsWith(".flv")) {
                isFlv = true;
            }
            Bitmap bitmap = null;
            File cacheFile = null;
            int id = -1;
            try {
                // A null or non-numeric filePath throws here and leaves id at -1, which skips both
                // the cached file and the media store lookup.
                id = Integer.parseInt(filePath);
            } catch (NumberFormatException e) {
            }
            String idStr = String.valueOf(id);
            if (!isImage) {
                // Videos get a "v" prefix, so image 42 and video 42 map to the separate files 42
                // and v42.
                idStr = "v" + idStr;
            }
            if (id != -1) {
                cacheFile = StorageFiles.fromPath(PathManager.getInstance().getCacheTbDir() + "/"
                        + idStr);
                if (cacheFile.exists()) {
                    Drawable drawable = Drawable.createFromPath(cacheFile.getAbsolutePath());
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                        // Touching the modification time marks a cache hit as recently used.
                        cacheFile.setLastModified(System.currentTimeMillis());
                    }
                }
            }

            if (bitmap == null) {
                if (id != -1) {
                    // On an HTC device a .flv file skips both the media store and the video
                    // thumbnail lookups, so it ends with no bitmap.
                    if (!htcDevice || !isFlv) {
                        bitmap = imageManager.getMediaStoreThumbnail(id, isImage, false);
                    }
                }
                if (bitmap == null) {
                    if (!isImage) {
                        if (!htcDevice || !isFlv) {
                            bitmap = imageManager.getVideoThumbnail(key, false);
                        }
                    } else {
                        bitmap = imageManager.getImageThumbnail(key, false);
                    }
                }

                // Set even when every lookup failed; the later write also requires a bitmap and a
                // cache file.
                shouldCompress = true;
            }

            if (bitmap != null) {
                showBitmap(bitmap);

                // Without filePath the bitmap is cached under key; otherwise it goes under
                // "[image]" or "[video]" followed by filePath, e.g. "[video]42".
                if (filePath == null) {
                    ImageLoaderManager.getInstance().cacheBitmap(key, bitmap);
                } else {
                    ImageLoaderManager.getInstance().cacheBitmap(
                            (isImage ? "[image]" : "[video]") + filePath, bitmap);
                }
            }

            if (shouldCompress && cacheFile != null && bitmap != null) {
                try {
                    cacheFile.createNewFile();
                    fos = FileStreams.openForWrite(cacheFile);
                    // Written as JPEG at quality 90; a failed write is ignored.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                } catch (Exception e) {

                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean runsOnOwnThread() {
        return false;
    }
}
