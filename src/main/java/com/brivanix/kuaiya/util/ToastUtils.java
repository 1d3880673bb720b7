/*
 * Every overload resolves a resource id or text and ends in the private showText. That method uses
 * the application context and shows the Toast on the main looper. Overloads without a duration use
 * LENGTH_SHORT, and int overloads read their text from context on the calling thread.
 */
package com.brivanix.kuaiya.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread (shown on the main thread), under the names the callers use.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        showText(context, context.getText(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        showText(context, context.getText(resId), duration);
    }

    public static void show(Context context, String text) {
        showText(context, text, Toast.LENGTH_SHORT);
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    public static void showMessage(Context context, int resId) {
        show(context, resId);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }

    public static void showToastText(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, resId, duration);
    }

    public static void showToast(Context context, CharSequence text) {
        showText(context, text, Toast.LENGTH_SHORT);
    }

    public static void showWithDuration(Context context, int resId, int duration) {
        show(context, resId, duration);
    }

    private static void showText(Context context, final CharSequence text, final int duration) {
        // Using the application context means a Runnable that runs later does not hold the
        // caller's activity.
        final Context appContext = context.getApplicationContext();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, duration).show();
            }
        };
        // On the main thread the toast is shown at once. From any other thread it is posted to the
        // main looper, because a Toast needs a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
