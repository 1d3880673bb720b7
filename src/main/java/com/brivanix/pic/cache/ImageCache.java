/*
 * Wraps an LruCache whose budget and entry sizes are both counted in bytes; it evicts the least
 * recently used bitmaps once the sum passes the budget and ignores null keys and bitmaps.
 */
package com.brivanix.pic.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Decoded gallery pictures by path or URL, up to an eighth of the heap.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes held by the pixels: a 1280x1280 ARGB_8888 bitmap has 5120-byte rows, so it
            // counts 6,553,600 bytes.
            return value.getRowBytes() * value.getHeight();
        }
    };

    public Bitmap getBitmapFromCache(String key) {
        return key == null ? null : cache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void clearCache() {
        cache.evictAll();
    }
}
