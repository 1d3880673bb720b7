package com.brivanix.kuaiya.danmaku;

import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.interfaces.Logger;

/**
 * Events of DanmakuVideoPlayer: the player's own events (Logger) plus the danmaku bar's.
 * EmptyDanmakuController implements all of them as no-ops.
 */
public interface DanmakuController extends Logger {
    void onDanmakuSent(DmDanmakuModel danmaku);

    void onShare();

    void onPraise();

    void onDanmakuOpened();

    void onDanmakuClosed();

    void onBufferingStart();

    void onBufferingEnd();

    /**
     * Position in ms, an int as PositionListener reports.
     */
    void onSeekTo(int position);
}
