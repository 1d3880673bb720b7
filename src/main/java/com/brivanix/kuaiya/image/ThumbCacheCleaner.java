/*
 * Trims the thumbnail cache directory to below 5 MB by deleting the files with the oldest
 * modification time first. It uses the ImageLoadTask shape so that it can be handed to an
 * executor. Its view is null, so the base check returns at once. Every failure, including a
 * missing directory listing, is swallowed.
 */
package com.brivanix.kuaiya.image;

import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ThumbCacheCleaner extends ImageLoadTask {

    public ThumbCacheCleaner() {
        super(null, null, null, 0);
    }

    /**
     * 5 MiB, which is 5,242,880 bytes.
     */
    private final static long MAX_CACHE_SIZE = 5 * 1024 * 1024L;

    public void run() {
        super.run();
        try {
            File dir = StorageFiles.fromPath(PathManager.getInstance().getCacheTbDir());
            if (dir.exists() && dir.isDirectory()) {
                // A null listing throws on the next line and ends the run through the outer catch.
                File[] files = dir.listFiles();
                long totalSize = 0;
                List<File> sortedFiles = new ArrayList<File>(files.length);
                for (File file : files) {
                    totalSize += file.length();
                    sortedFiles.add(file);
                }

                // Sorts in ascending order of modification time, so the oldest files are first. It
                // compares by sign rather than casting the long difference to int, which could
                // overflow.
                Collections.sort(sortedFiles, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff < 0)
                            return -1;
                        return 0;
                    }
                });

                // For example, 6 MiB made of 0.5 MiB files drops to 5.5 MiB and then to exactly 5
                // MiB. That is not below the limit, so a third file is deleted and the total stops
                // at 4.5 MiB.
                if (totalSize > MAX_CACHE_SIZE) {
                    int deleteCount = 0;
                    for (File f : sortedFiles) {
                        totalSize -= f.length();
                        Logger.logDebug("ThumbDev", "delete thumb cache:"
                                + totalSize
                                + "," + f.lastModified() + "," + f.length());
                        f.delete();
                        deleteCount++;
                        if (totalSize < MAX_CACHE_SIZE) {
                            Logger.logDebug("ThumbDev", "delete enough thumb cache:" + totalSize + "," + deleteCount);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean runsOnOwnThread() {
        return false;
    }

}
