package com.brivanix.kuaiya.danmaku;

import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.interfaces.Logger;

/**
 * No-op implementation of DanmakuController; also satisfies every Logger method.
 */
public interface DanmakuController extends Logger {
    void start();

    /**
     * Position here is a long, while PositionListener reports an int.
     */
    void seekTo(long position);

    void addDanmaku(DmDanmakuModel danmaku);

    void pause();

    void resume();

    void hide();

    void show();

    void release();
}
