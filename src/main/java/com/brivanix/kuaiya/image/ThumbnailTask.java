/*
 * Loads a remote image whose URL is in filePath through a disk cache, keyed by a hashed path, in a
 * thumb folder under the cache directory. On a miss it downloads the image, saves it as PNG,
 * recycles the download and decodes the saved file again. Cache hits and misses therefore both
 * return a bitmap decoded the same way from disk. A bitmap found either way is shown and cached in
 * memory under the URL.
 */
package com.brivanix.kuaiya.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThumbnailTask extends ImageLoadTask {

    private ImageLoaderManager.ThumbRequest options;

    @Override
    public void run() {
        super.run();

        String tbDir = PathManager.getInstance().getCacheDir() + File.separator + "thumb";
        // The folder must exist before saveBitmap runs, because createNewFile would otherwise fail
        // and skip the write.
        StorageFiles.fromPath(tbDir)
                .mkdirs();
        String filename = PathManager.buildHashedPath(filePath, tbDir);

        Bitmap bitmap = loadBitmapFromCache(filename);
        // An empty or null URL skips the download, leaving a miss as null.
        if (bitmap == null && !TextUtils.isEmpty(filePath)) {
            bitmap = downloadBitmap(filePath);
            if (bitmap != null) {
                saveBitmap(filename, bitmap);
                bitmap.recycle();
                bitmap = null;
            }

            // Re-reading the saved file applies the same scaling as a cache hit instead of keeping
            // the full-size download.
            bitmap = loadBitmapFromCache(filename);
        }

        if (bitmap != null) {
            showBitmap(bitmap);
            ImageLoaderManager.getInstance().cacheBitmap(filePath, bitmap);
        }
    }

    @Override
    protected boolean runsOnOwnThread() {
        return false;
    }

    protected ThumbnailTask() {
        super(null, null, null, 0);
    }


    protected Bitmap downloadBitmap(String url) {
        InputStream in = null;
        Bitmap bitmap = null;

        try {
            URLConnection conn = new URL(FileUtils.normalizeUrl(url)).openConnection();
            conn.connect();
            in = conn.getInputStream();
            // Every failure, including an out-of-memory decode, returns null; the stream is closed
            // either way.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (OutOfMemoryError e) {
        } catch (FileNotFoundException e) {
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }

        return bitmap;
    }

    private Bitmap loadBitmapFromCache(String filename) {
        Bitmap bitmap = null;

        try {
            File file = StorageFiles.fromPath(filename);
            if (file.exists()) {
                // Without options the file goes through getThumbnail; with them it is decoded to
                // options.height and options.width, with options.cloud passed along.
                if (options == null) {
                    bitmap = ThumbnailLoader.getInstance().getThumbnail(filename);
                } else {
                    bitmap = ThumbnailLoader.getInstance().decodeScaledFile(filename,
                            options.height, options.width, options.cloud);
                }
            }
        } catch (Exception | OutOfMemoryError e) {

        }

        return bitmap;
    }

    public static void saveBitmap(String filename, Bitmap bitmap) {
        OutputStream fos = null;
        File file = StorageFiles.fromPath(filename);

        try {
            // createNewFile returns false for an existing file without throwing, so an old file is
            // overwritten; an IOException aborts the save.
            file.createNewFile();
        } catch (IOException e1) {
            return;
        }
        try {
            fos = FileStreams.openForWrite(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
