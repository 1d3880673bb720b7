package com.brivanix.kuaiya.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;

/**
 * Turns the screen with the device while a video plays (the role of the player library's
 * orientation helper): with the sensor enabled, holding the device sideways turns the activity to
 * landscape (the screen's onConfigurationChanged then shows the player full window) and upright
 * turns it back. State: 0 portrait, 1 landscape.
 */
public class DanmakuPlayerHelper {
    private final Activity activity;
    private final DanmakuVideoPlayer player;
    private final OrientationEventListener listener;
    private int state;

    public DanmakuPlayerHelper(Activity activity, DanmakuVideoPlayer player) {
        this.activity = activity;
        this.player = player;
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                if ((degrees >= 0 && degrees <= 30) || degrees >= 330) {
                    if (state != 0) {
                        setState(0);
                    }
                } else if (degrees >= 230 && degrees <= 310 && state != 1) {
                    setState(1);
                }
            }
        };
    }

    private void setState(int state) {
        this.state = state;
        activity.setRequestedOrientation(state == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            listener.enable();
        } else {
            listener.disable();
        }
    }

    public void setOrientationEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public int getState() {
        return state;
    }

    /** Turns to landscape, or back to portrait. */
    public void toggle() {
        setState(state == 0 ? 1 : 0);
    }

    public void start() {
        toggle();
    }

    public void onFullscreenClick() {
        if (state == 0) {
            setState(1);
        }
    }

    /** Turns back to portrait; returns how long (ms) to wait for the turn before leaving full window. */
    public int getExitDelay() {
        if (state != 0) {
            setState(0);
            return 500;
        }
        return 0;
    }

    /** A paused video does not turn with the device. */
    public void onPlayerPause() {
        if (player.getCurrentState() != 2) {
            listener.disable();
        }
    }

    public void release() {
        listener.disable();
    }
}
