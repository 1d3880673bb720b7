/*
 * A lazily created process-wide singleton around an LruCache keyed by string, where ImageLoadTask
 * uses the image path as the key. Entries are measured in bytes, so the least recently used
 * bitmaps are evicted once their summed sizes pass the limit.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * In-memory bitmap cache limited to an eighth of the maximum heap.
 *
 */
public class ImageCache2 {
    private static ImageCache2 instance = null;
    private LruCache<String, Bitmap> cache = null;

    private ImageCache2() {
        // The limit is in bytes, for example 268,435,456 / 8 = 33,554,432 for a 256 MB heap, so
        // sizeOf must also report bytes.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return computeSize(key, value);
            }

            protected int computeSize(String key, Bitmap bitmap) {
                // Row bytes times height is the pixel buffer size, e.g. a 1000x800 ARGB_8888
                // bitmap counts 4000 * 800 = 3,200,000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls build only one cache.
     */
    public static synchronized ImageCache2 getInstance() {
        if (instance == null) {
            instance = new ImageCache2();
        }
        return instance;
    }

    public Bitmap put(String key, Bitmap bitmap) {
        return cache.put(key, bitmap);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

}
