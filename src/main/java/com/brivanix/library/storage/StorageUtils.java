/*
 * Stateless file-system probes: a name-based USB test, a block count from StatFs, a write test
 * that creates and removes a temporary file, and a canonical path with an absolute fallback.
 */
package com.brivanix.library.storage;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
    public static boolean isUsbPath(String path) {
        // Case-insensitive substring match, e.g. "/mnt/media_rw/UDISK1" gives true; a null path
        // throws.
        path = path.toLowerCase();
        return path.contains("usb") || path.contains("otg") || path.contains("udisk");
    }

    public static long getBlockCount(String dir) {
        long blockCount = 0;
        try {
            StatFs stat = new StatFs(dir);
            // The long getter exists from API 18, and older releases use the int one; any failure
            // leaves the result at 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockCount = stat.getBlockCountLong();
            } else {
                blockCount = stat.getBlockCount();
            }
        } catch (Exception ex) {
        }
        return blockCount;
    }

    public static boolean checkWritable(String dir) {
        String file = "_ud_" + System.currentTimeMillis() + "_ud";
        boolean suc = true;
        File tmp = new File(dir, file);
        // The timestamped name makes a clash unlikely; if the file does exist, the result is
        // whether it could be deleted.
        if (tmp.exists()) {
            suc = tmp.delete();
        } else {
            try {
                suc = tmp.createNewFile();
            } catch (IOException e) {
                suc = false;
            } finally {
                // Removes the probe file after the create attempt, whatever that attempt returned.
                if (tmp.exists()) {
                    tmp.delete();
                }
            }

        }
        return suc;
    }

    public static String getCanonicalPathOrAbsolute(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
