/*
 * Process-wide in-memory bitmap cache keyed by string id. It is created lazily as a singleton and
 * evicts least recently used entries once the summed bitmap sizes pass a byte budget derived from
 * the app's memory class.
 */
package com.brivanix.kuaiya.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.brivanix.library.context.AppContext;

public class BitmapCache {

    private LruCache<String, Bitmap> cache;
    /**
     * Bitmap.getByteCount exists only from API 12, HONEYCOMB_MR1, so older devices use rowBytes
     * times height, which gives the same byte figure.
     */
    private boolean useByteCount = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1;

    private BitmapCache(int cacheSize) {
        cache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return computeSize(key, value);
            }

            protected int computeSize(String key, Bitmap value) {
                return useByteCount ? value.getByteCount() : value.getRowBytes() * value.getHeight();
            }
        };
    }

    private static BitmapCache instance;

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                // The second check inside the lock stops two racing first callers from each
                // building a cache.
                if (instance == null) {
                    int memClass = ((ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE))
                            .getMemoryClass();
                    // Use 1/16th of the available memory for this memory cache.
                    int cacheSize = 1024 * 1024 * memClass / 16;
                    // Memory class 64 gives 4 MB; 512 gives 32 MB, which is clipped to 16 MB; 8
                    // gives 512 KB, which is raised to 1 MB.
                    if (cacheSize > 1024 * 1024 * 16)
                        cacheSize = 1024 * 1024 * 16;
                    if (cacheSize < 1024 * 1024)
                        cacheSize = 1024 * 1024;

                    instance = new BitmapCache(cacheSize);
                }
            }
        }
        return instance;
    }

    public void putBitmap(String id, Bitmap bitmap) {
        if (id == null || bitmap == null) {
            return;
        }
        cache.put(id, bitmap);
    }

    public Bitmap getBitmap(String id) {
        if (id == null) {
            return null;
        }
        return cache.get(id);
    }

    public void clearCache() {
        cache.evictAll();
    }
}
