// Replacement of DanmakuFlameMaster's IDanmakuView: the calls the app makes on a danmaku overlay.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    boolean isPrepared();

    boolean isPaused();

    void start();

    void pause();

    void resume();

    void release();

    void show();

    void hide();

    boolean isShown();

    void enableDanmakuDrawingCache(boolean enable);

    void addDanmaku(BaseDanmaku item);

    void prepare(BaseDanmakuParser parser, DanmakuContext config);

    void seekTo(Long ms);

    long getCurrentTime();

    void setCallback(DrawHandler.Callback callback);
}
