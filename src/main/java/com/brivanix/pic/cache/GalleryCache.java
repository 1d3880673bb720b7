/*
 * Lazily created holder of a single ImageCache, so every gallery page shares the same decoded
 * pictures.
 */
package com.brivanix.pic.cache;

import android.content.Context;

/**
 * The one picture cache of the gallery screens.
 */
public class GalleryCache {
    private static GalleryCache instance;
    private final ImageCache cache = new ImageCache();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GalleryCache getInstance(Context context) {
        if (instance == null) {
            instance = new GalleryCache();
        }
        return instance;
    }

    public ImageCache getCache() {
        return cache;
    }
}
