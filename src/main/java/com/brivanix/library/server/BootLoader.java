package com.brivanix.library.server;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.brivanix.library.log.Logger;

/**
 * Start-up timing: logs how long the process has been running.
 */
public class BootLoader {

    public static void measureBootTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long ms = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
            Logger.logInfo("BootLoader", "boot time:" + ms + "ms");
        }
    }
}
