/*
 * Each method passes its tag and text straight to the matching android.util.Log level, so
 * filtering and output follow that API.
 */
package com.brivanix.library.log;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log. A null message is logged as "null".
 */
public class Logger {

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Same as logDebug.
     */
    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * The two exception variants also pass the throwable to Log, which prints its stack trace
     * after the message.
     */
    public static void logWarnWithException(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void logErrorWithException(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
