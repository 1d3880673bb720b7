/*
 * Each method forwards to Logger: d and debug at debug level, log and info at info level, warn and
 * error at theirs.
 */
package com.brivanix.library.log;

/**
 * Short-named logging helpers, the same as Logger.
 */
public class DmLog {

    public static void d(String tag, String msg) {
        Logger.logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.logDebug(tag, msg);
    }

    /**
     * log writes at info level, not debug.
     */
    public static void log(String tag, String msg) {
        Logger.logInfo(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.logError(tag, msg);
    }
}
