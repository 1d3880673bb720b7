/*
 * Extracts video thumbnails into a cache directory through messages queued on an EventListener,
 * and hands each finished path to a listener on the main thread. removeThumbs and clearThumbs only
 * queue messages, and handleMessage does the file work. Extraction results come back through
 * onIntValue, which records the path in pathCache and posts the callback. pathCache lets later
 * requests skip ids whose thumbnails were already produced.
 */
package com.brivanix.kuaiya.thumb;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.brivanix.kuaiya.Callbacks;
import com.brivanix.kuaiya.FfmpegHelper;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ThumbLoader implements Callbacks.ValueListener, EventListener.StorageListener {

    private EventListener taskRunner;
    private String sourceDir;
    private String cacheDir;
    private LongSparseArray<String> pathCache;
    private ThumbListener listener;
    private Handler handler;

    public ThumbLoader(String source, String cacheDir, ThumbListener listener) {
        this.sourceDir = source;
        this.cacheDir = cacheDir;
        pathCache = new LongSparseArray<>();
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        taskRunner = new EventListener(this);
    }

    public void removeThumbs(List<Long> ids) {
        taskRunner.sendMessage(taskRunner.obtainMessage(0, ids));
    }

    public void clearThumbs() {
        // Dropping every queued message first discards pending extraction requests instead of
        // letting them run after the directory is deleted.
        taskRunner.removeCallbacksAndMessages(null);
        taskRunner.sendEmptyMessage(1);
    }

    /**
     * Synchronized so that the pathCache reads here and the writes from onIntValue are serialized
     * across whichever threads call them.
     */
    synchronized boolean hasThumb(long id) {
        return pathCache.get(id) != null;
    }
    synchronized void putThumb(int id, String path) {
        pathCache.put(id, path);
    }

    // what 0: extract thumbnails not yet cached; what 1: delete the cache directory
    @Override
    public boolean handleMessage(EventMessage msg) {
        if (msg.what == 0) {
            List<Long> ids = (List<Long>) msg.obj;
            // Removes already-cached ids from the caller's own list, so the list passed to
            // removeThumbs must support Iterator.remove and is changed in place.
            Iterator<Long> iterator = ids.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next();
                if (hasThumb(id)) {
                    iterator.remove();
                }
            }
            if (ids.size() != 0) {
                StorageFiles.fromPath(cacheDir).mkdirs();
                FfmpegHelper.extractThumbs(sourceDir, cacheDir + File.separator, ids, this);
            }
        } else if (msg.what == 1) {
            File cacheRoot = StorageFiles.fromPath(cacheDir);
            File[] files = cacheRoot.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            cacheRoot.delete();
        }
        return true;
    }
    @Override
    public void onIntValue(final int id) {
        // The path is built from cacheDir, the separator, the id and .jpg; for cacheDir /c and id
        // 7 that is /c/7.jpg.
        putThumb(id, cacheDir + File.separator + id + ".jpg");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onThumbReady(id, cacheDir + File.separator + id + ".jpg");
            }
        });
    }

    @Override
    public void onFloatValue(float v) {

    }

    @Override
    public void onStringValue(String s) {

    }

    public interface ThumbListener {
        void onThumbReady(int index, String path);
    }
}
