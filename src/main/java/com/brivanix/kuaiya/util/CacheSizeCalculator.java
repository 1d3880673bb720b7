/*
 * Walks the cache directory once, in the constructor, and sums file lengths recursively;
 * getCacheSize returns that stored total and does not rescan.
 */
package com.brivanix.kuaiya.util;

import com.brivanix.library.path.PathManager;

import java.io.File;

/**
 * Measures, when created, the bytes held in the app's cache directory.
 */
public class CacheSizeCalculator {
    private final long cacheSize;

    public CacheSizeCalculator() {
        cacheSize = sizeOf(new File(PathManager.getInstance().getCacheDir()));
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null for a directory that cannot be read, which counts as zero bytes.
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
