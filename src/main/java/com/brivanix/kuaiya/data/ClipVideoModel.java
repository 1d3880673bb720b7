/*
 * Splits a file path into a folder and a file name for a numbered clip, or keeps a folder path
 * whole with no file name.
 */
package com.brivanix.kuaiya.data;

import java.io.Serializable;

public class ClipVideoModel implements Serializable {
    public final int id;
    public final String folder;
    public final String fileName;

    public ClipVideoModel(int id, String path, boolean isFolder) {
        this.id = id;
        if (isFolder) {
            this.folder = path;
            this.fileName = null;
        } else {
            // The slash stays on the file name: "/a/b.mp4" gives folder "/a" and fileName
            // "/b.mp4".
            int index = path.lastIndexOf('/');
            this.folder = path.substring(0, index);
            this.fileName = path.substring(index);
        }
    }
}
