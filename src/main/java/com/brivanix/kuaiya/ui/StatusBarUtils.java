/*
 * Sets the status bar colour from a colour string and, on API 23 and up, picks dark or light
 * status bar icons from that colour's brightness. setColor and applyStatusBarColor make the same
 * call, and every call returns a new StatusBarHelper.
 */
package com.brivanix.kuaiya.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brivanix.kuaiya.util.StatusBarHelper;

/**
 * Colours the status bar (API 21+). On a light colour the icons turn dark (API 23+).
 */
public class StatusBarUtils {

    public static StatusBarHelper setStatusBarColor(Activity activity, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.parseColor throws IllegalArgumentException for an unknown string; below API 21
            // the string is never parsed.
            int c = Color.parseColor(color);
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(c);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                int flags = decor.getSystemUiVisibility();
                // Weighted brightness whose weights sum to 1000, so the 128000 threshold means a
                // mean of 128: white gives 255000 and gets dark icons, pure red gives 76245 and
                // gets light icons.
                boolean light = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 > 128000;
                decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        return new StatusBarHelper();
    }

    public static StatusBarHelper setColor(Activity activity, String color) {
        return setStatusBarColor(activity, color);
    }

    public static StatusBarHelper applyStatusBarColor(Activity activity, String color) {
        return setStatusBarColor(activity, color);
    }
}
