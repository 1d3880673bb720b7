/*
 * Keeps playback positions keyed by video path. Writes are buffered in an in-memory map and reach
 * the private "VIDEO_PROGRESS" SharedPreferences only when saveProgress runs. Reads prefer the
 * map, then the stored value, then 0. Every public method is synchronized on one shared instance.
 */
package com.brivanix.kuaiya;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoProgressStore {
    private static VideoProgressStore instance;
    private Context context;
    SharedPreferences prefs;

    public synchronized static VideoProgressStore getInstance() {
        if (instance == null) {
            // Built lazily from AppContextHolder.appContext, which must already be set on the
            // first call.
            instance = new VideoProgressStore(AppContextHolder.appContext);
        }

        return instance;
    }

    private VideoProgressStore(Context context) {
        this.context = context;
        try {
            prefs = context.getSharedPreferences("VIDEO_PROGRESS", Context.MODE_PRIVATE);
        } catch (Exception e) {

        }
        progressCache = new HashMap<>();
    }

    private HashMap<String, Integer> progressCache;

    public synchronized void putProgress(String videoPath, int progress) {
        // Empty or null paths are ignored.
        if (!TextUtils.isEmpty(videoPath)) {
            progressCache.put(videoPath, progress);
        }

    }

    public synchronized int getProgress(String videoPath) {
        // A cached value hides the stored one: if 120 is stored and clearProgress(path) caches 0,
        // this returns 0, and saveProgress later writes that 0.
        return progressCache.get(videoPath) != null ? progressCache.get(videoPath) : prefs.getInt(videoPath, 0);
    }

    public synchronized void clearProgress(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            // An empty or null path wipes every stored and cached position.
            prefs.edit().clear().apply();
            progressCache.clear();
        } else {
            putProgress(videoPath, 0);
        }
    }

    public synchronized void saveProgress() {
        if (progressCache.size() != 0) {
            Iterator it = progressCache.entrySet().iterator();
            SharedPreferences.Editor editor = prefs.edit();
            while (it.hasNext()) {
                Map.Entry<String, Integer> pair = (Map.Entry) it.next();
                editor.putInt(pair.getKey(), pair.getValue());
            }
            editor.apply();
            // Cleared after the write, so later reads fall back to preferences.
            progressCache.clear();
        }
    }
}
