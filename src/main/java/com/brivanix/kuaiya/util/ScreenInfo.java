/*
 * Caches the display width and density from the application context on first use and wraps
 * InputMethodManager for the soft keyboard. dp, dp2px and hideKeyboard are aliases.
 */
package com.brivanix.kuaiya.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brivanix.library.context.AppContext;

/**
 * Screen size, dp conversion and the soft keyboard.
 */
public class ScreenInfo {
    private static ScreenInfo instance;
    public final int screenWidth;
    private final float density;

    private ScreenInfo(DisplayMetrics metrics) {
        screenWidth = metrics.widthPixels;
        density = metrics.density;
    }

    /**
     * Created lazily under the class lock, so AppContext.init must have run first. The metrics are
     * read only once, so later display changes are not reflected.
     */
    public static synchronized ScreenInfo getInstance() {
        if (instance == null) {
            instance = new ScreenInfo(AppContext.getContext().getResources().getDisplayMetrics());
        }
        return instance;
    }

    public static ScreenInfo get() {
        return getInstance();
    }

    public static int dpToPx(float dp) {
        // Adds 0.5 before truncating in order to round to the nearest pixel: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dp * getInstance().density + 0.5f);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static void showSoftInput(Context context, View view) {
        // Focus is requested first because the input method attaches to the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }
}
