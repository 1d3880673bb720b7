/*
 * Both methods write debug-level lines under one tag, so log and debug behave the same.
 */
package com.brivanix.kuaiya.utils;

import android.util.Log;

/**
 * Debug output of the player classes.
 */
public class DebugLog {
    private static final String TAG = "Player";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
