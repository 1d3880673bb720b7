/*
 * Factory methods that build a File and, when it lies on a SAF-accessible volume, return a
 * DmTreeDocumentFile for its canonical (or absolute) path instead. Otherwise the plain File is
 * returned unchanged.
 */
package com.brivanix.library.storage;

import java.io.File;

public class StorageFiles {
    public static File fromPath(String path) {
        File f = new File(path);
        StorageVolume v = StorageManager2.getInstance().findVolumeForFile(f);
        if (v != null) {
            // The canonical form is stored so the volume-root prefix arithmetic in uriForPath
            // lines up.
            f = new DmTreeDocumentFile(StorageUtils.getCanonicalPathOrAbsolute(f) , v);
        }
        return f;
    }
    public static File fromParentPath(String parent, String name) {
        File f = new File(parent, name);
        StorageVolume v = StorageManager2.getInstance().findVolumeForFile(f);
        if (v != null) {
            f = new DmTreeDocumentFile(StorageUtils.getCanonicalPathOrAbsolute(f) , v);
        }
        return f;
    }
    public static File fromParentFile(File parent, String name) {
        File f = new File(parent, name);
        StorageVolume v = StorageManager2.getInstance().findVolumeForFile(f);
        if (v != null) {
            f = new DmTreeDocumentFile(StorageUtils.getCanonicalPathOrAbsolute(f) , v);
        }
        return f;
    }
}
