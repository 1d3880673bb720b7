package com.brivanix.kuaiya.danmaku;

import com.brivanix.kuaiya.data.DmDanmakuModel;

/**
 * Every method returns at once and keeps no state, so start, release or any logging call has no
 * effect and can be made in any order or repeatedly.
 */
public class EmptyDanmakuController implements DanmakuController {
    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(long position) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void addDanmaku(DmDanmakuModel danmaku) {

    }

    @Override
    public void show() {

    }

    @Override
    public void release() {

    }

    /**
     * The Logger overrides below discard their tag and arguments; none of them throws, even on
     * null.
     */
    @Override
    public void logVerbose(String tag, Object... args) {

    }

    @Override
    public void logDebug(String tag, Object... args) {

    }

    @Override
    public void logInfo(String tag, Object... args) {

    }

    @Override
    public void logWarn(String tag, Object... args) {

    }

    @Override
    public void logError(String tag, Object... args) {

    }

    @Override
    public void logFatal(String tag, Object... args) {

    }

    @Override
    public void logTrace(String tag, Object... args) {

    }

    @Override
    public void logEvent(String tag, Object... args) {

    }

    @Override
    public void logAction(String tag, Object... args) {

    }

    @Override
    public void logState(String tag, Object... args) {

    }

    @Override
    public void logNetwork(String tag, Object... args) {

    }

    @Override
    public void logPlayback(String tag, Object... args) {

    }

    @Override
    public void logDisplay(String tag, Object... args) {

    }

    @Override
    public void logStorage(String tag, Object... args) {

    }

    @Override
    public void logTiming(String tag, Object... args) {

    }

    @Override
    public void logUser(String tag, Object... args) {

    }

    @Override
    public void logSystem(String tag, Object... args) {

    }

    @Override
    public void logCrash(String tag, Object... args) {

    }

    @Override
    public void log(int priority, String tag, Object... args) {

    }

    @Override
    public void flush() {

    }

    @Override
    public void logDownload(String tag, Object... args) {

    }

    @Override
    public void logUpload(String tag, Object... args) {

    }

    @Override
    public void clear() {

    }

    /**
     * Chapter counts are ignored like the rest, with no range check.
     */
    @Override
    public void logProgress(int currentChapter, int total) {

    }

    @Override
    public void logReport(String tag, Object... args) {

    }
}
