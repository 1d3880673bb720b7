/*
 * Date helpers: same-local-day comparison and minute-second duration text.
 */
package com.brivanix.library.util;

import android.text.format.DateUtils;

import java.util.TimeZone;

public class TimeUtils {
    public static boolean isSameDay(long time1, long time2) {
        long diff = time1 - time2;
        // The 24-hour bound rejects far-apart times cheaply; the day indices then compare local
        // days using the default zone offset.
        return diff < DateUtils.DAY_IN_MILLIS && diff > -DateUtils.DAY_IN_MILLIS
                && getDayIndex(time1) == getDayIndex(time2);
    }

    private static long getDayIndex(long t) {
        return (t + TimeZone.getDefault().getOffset(t)) / DateUtils.DAY_IN_MILLIS;
    }

    public static String formatDuration(long totalMilliSeconds) {
        totalMilliSeconds /= 1000;
        long minutes = totalMilliSeconds / 60;
        long seconds = totalMilliSeconds % 60;

        // E.g. 125000 ms becomes 125 s and formats as 2'5".
        return String.format("%d'%d\"", minutes, seconds);
    }
}
