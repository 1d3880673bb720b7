/*
 * Gives RecordToolVideoPlayer.RecordCallback a complete, stateless implementation, so an instance
 * can be registered as-is and every player event, from progress ticks to errors and fullscreen or
 * small-widget changes, passes without effect.
 */
package com.brivanix.kuaiya.ui.activity.recordtool;

import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;

/**
 * Player callback whose every method does nothing. Subclasses override only the events they use.
 */
public class NoOpLogger implements RecordToolVideoPlayer.RecordCallback {

    /**
     * Most callbacks here receive a format string and varargs describing the event; these bodies
     * ignore both, so overriding one gives access to them.
     */
    @Override
    public void onPrepared(String format, Object... args) {

    }

    @Override
    public void onClickStartIcon(String format, Object... args) {

    }

    @Override
    public void onClickStartError(String format, Object... args) {

    }

    @Override
    public void onClickStop(String format, Object... args) {

    }

    /**
     * Fullscreen variants are separate methods, so a subclass handling stop clicks in both modes
     * must override both onClickStop and onClickStopFullscreen.
     */
    @Override
    public void onClickStopFullscreen(String format, Object... args) {

    }

    @Override
    public void onClickResume(String format, Object... args) {

    }

    @Override
    public void onClickResumeFullscreen(String format, Object... args) {

    }

    @Override
    public void onClickSeekbar(String format, Object... args) {

    }

    @Override
    public void onClickSeekbarFullscreen(String format, Object... args) {

    }

    @Override
    public void onAutoComplete(String format, Object... args) {

    }

    @Override
    public void onEnterFullscreen(String format, Object... args) {

    }

    @Override
    public void onQuitFullscreen(String format, Object... args) {

    }

    @Override
    public void onQuitSmallWidget(String format, Object... args) {

    }

    @Override
    public void onEnterSmallWidget(String format, Object... args) {

    }

    /**
     * The three touch-seek callbacks cover volume, position and, further down, light; each is
     * independent.
     */
    @Override
    public void onTouchScreenSeekVolume(String format, Object... args) {

    }

    @Override
    public void onTouchScreenSeekPosition(String format, Object... args) {

    }

    /**
     * The progress tick while playing.
     */
    @Override
    public void onRecordProgress(int level, String format, Object... args) {

    }

    /**
     * A seek has completed.
     */
    @Override
    public void onResumed() {

    }

    @Override
    public void onTouchScreenSeekLight(String format, Object... args) {

    }

    /**
     * Playback errors are dropped unless a subclass overrides this method.
     */
    @Override
    public void onPlayError(String format, Object... args) {

    }

    @Override
    public void onClickBlank(String format, Object... args) {

    }

    @Override
    public void onClickBlankFullscreen(String format, Object... args) {

    }

    @Override
    public void onClickStartThumb(String format, Object... args) {

    }
}
