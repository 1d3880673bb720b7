package com.brivanix.kuaiya.danmaku;

import android.text.Spanned;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;

/**
 * Prepares and frees the content of the danmaku items drawn by the view.
 */
public class CacheStufferProxy extends BaseCacheStuffer.Proxy {

    public CacheStufferProxy(IDanmakuView danmakuView) {
    }

    @Override
    public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
    }

    /** Styled text may hold drawables: it is dropped once the item is drawn. */
    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        if (danmaku.text instanceof Spanned) {
            danmaku.text = "";
        }
    }
}
