// Stand-in for DanmakuFlameMaster's DanmakuView: it draws nothing. It parses what prepare() gets,
// keeps the items and the prepared/running/shown state and a play clock, and reports prepared()
// on the main thread as the real view does.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only prepared() is ever called on this callback, while the library also calls updateTimer
     * each frame and danmakuShown as items appear.
     */
    private DrawHandler.Callback callback;
    private IDanmakus danmakus;
    private boolean prepared;
    private boolean visible = true;
    /** Clock: baseTime at startedAt (uptime), or baseTime alone while stopped (startedAt < 0). */
    private long baseTime;
    private long startedAt = -1;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        parser.setConfig(config).setTimer(new DanmakuTimer()).setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return getResources().getDisplayMetrics().density;
            }
        });
        // The parse runs here on the calling thread, while the library parses on its drawing
        // thread, and prepared() still arrives later through the main-thread post.
        IDanmakus parsed = parser.getDanmakus();
        danmakus = parsed != null ? parsed : new Danmakus();
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean isPaused() {
        return startedAt < 0;
    }

    @Override
    public void start() {
        baseTime = 0;
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public void pause() {
        baseTime = getCurrentTime();
        startedAt = -1;
    }

    @Override
    public void resume() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void seekTo(Long ms) {
        baseTime = ms;
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public long getCurrentTime() {
        return startedAt < 0 ? baseTime : baseTime + SystemClock.uptimeMillis() - startedAt;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        startedAt = -1;
        danmakus = null;
    }

    @Override
    public void show() {
        visible = true;
    }

    @Override
    public void hide() {
        visible = false;
    }

    @Override
    public boolean isShown() {
        return visible && super.isShown();
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        // nothing is drawn, so there is nothing to cache
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        if (danmakus != null) {
            danmakus.addItem(item);
        }
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }
}
