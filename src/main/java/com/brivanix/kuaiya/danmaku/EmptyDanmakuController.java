/*
 * Supplies a DanmakuController in which every callback has an empty body, covering both the
 * danmaku bar events it declares and the player events it inherits from Logger. Since nothing is
 * stored, one instance can serve any number of players and can be swapped in or out at any time
 * without cleanup. A subclass can override only the callbacks it needs and keep the empty
 * behaviour for the rest.
 */
package com.brivanix.kuaiya.danmaku;

import com.brivanix.kuaiya.data.DmDanmakuModel;

/**
 * Every method returns at once and keeps no state, so any event has no effect and can arrive in
 * any order or repeatedly.
 */
public class EmptyDanmakuController implements DanmakuController {
    /**
     * The danmaku argument is never read, so a null model or one with empty fields is handled the
     * same way.
     */
    @Override
    public void onDanmakuSent(DmDanmakuModel danmaku) {
    }

    @Override
    public void onShare() {
    }

    @Override
    public void onPraise() {
    }

    @Override
    public void onDanmakuOpened() {
    }

    @Override
    public void onDanmakuClosed() {
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    /**
     * The position is dropped without any range check, so negative values and values past the end
     * are treated alike.
     */
    @Override
    public void onSeekTo(int position) {
    }

    /**
     * The player events below discard their url and objects; none of them throws, even on null.
     */
    @Override
    public void onPrepared(String url, Object... objects) {
    }

    /**
     * Varargs let callers pass any number of extra objects; with none, the array is empty rather
     * than null.
     */
    @Override
    public void onClickStartIcon(String url, Object... objects) {
    }

    @Override
    public void onClickStartError(String url, Object... objects) {
    }

    @Override
    public void onClickStop(String url, Object... objects) {
    }

    @Override
    public void onClickStopFullscreen(String url, Object... objects) {
    }

    @Override
    public void onClickResume(String url, Object... objects) {
    }

    @Override
    public void onClickResumeFullscreen(String url, Object... objects) {
    }

    @Override
    public void onClickSeekbar(String url, Object... objects) {
    }

    @Override
    public void onClickSeekbarFullscreen(String url, Object... objects) {
    }

    @Override
    public void onAutoComplete(String url, Object... objects) {
    }

    @Override
    public void onEnterFullscreen(String url, Object... objects) {
    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {
    }

    @Override
    public void onQuitSmallWidget(String url, Object... objects) {
    }

    @Override
    public void onEnterSmallWidget(String url, Object... objects) {
    }

    @Override
    public void onTouchScreenSeekVolume(String url, Object... objects) {
    }

    @Override
    public void onTouchScreenSeekPosition(String url, Object... objects) {
    }

    @Override
    public void onTouchScreenSeekLight(String url, Object... objects) {
    }

    @Override
    public void onPlayError(String url, Object... objects) {
    }

    @Override
    public void onClickStartThumb(String url, Object... objects) {
    }

    @Override
    public void onClickBlank(String url, Object... objects) {
    }

    @Override
    public void onClickBlankFullscreen(String url, Object... objects) {
    }
}
