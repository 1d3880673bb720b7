package com.brivanix.kuaiya.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Window and display helpers of the players: full-window changes, time text, Wi-Fi check.
 */
public class ScreenOrientationUtils {

    /**
     * Entering full window: hides the status bar; with landscapeLock turns to landscape (sensor
     * landscape when sensorEnabled).
     */
    public static void applyOrientation(Activity activity, boolean sensorEnabled, boolean landscapeLock) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (landscapeLock) {
            activity.setRequestedOrientation(sensorEnabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /** Leaving full window: the status bar comes back and, with landscapeLock, portrait. */
    public static void restoreOrientation(Activity activity, boolean sensorEnabled, boolean landscapeLock) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (landscapeLock) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Hides the status bar when statusBar is set (the screens have no action bar to hide). */
    public static void setFullscreen(Activity activity, boolean actionBar, boolean statusBar) {
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int ms) {
        int s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
