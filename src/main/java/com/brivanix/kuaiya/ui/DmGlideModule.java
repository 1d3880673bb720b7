/*
 * Glide module that caps the memory cache and the bitmap pool by heap size and registers no extra
 * components.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class DmGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // memory cache and bitmap pool each get a twelfth of the heap
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // For example, a 268435456-byte heap gives 22369621 bytes to each, so together they may
        // hold about a sixth of the heap.
        final int memory = maxMemory / 12;
        builder.setMemoryCache(new LruResourceCache(memory));
        builder.setBitmapPool(new LruBitmapPool(memory));
    }

    /**
     * Nothing is registered, so Glide keeps its default loaders.
     */
    @Override
    public void registerComponents(Context context, Glide registry) {
    }


}
