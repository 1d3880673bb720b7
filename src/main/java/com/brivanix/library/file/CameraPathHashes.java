/*
 * Builds case-insensitive string hashes of fixed camera and photo folder paths on every usable
 * storage volume, using hashPath for each joined path.
 */
package com.brivanix.library.file;

import android.os.Environment;

import com.brivanix.library.storage.StorageManager2;
import com.brivanix.library.storage.StorageVolume;

import java.util.List;

public class CameraPathHashes {

    public static final String[] DIRECTORIES = { Environment.DIRECTORY_DCIM + "/Camera",
            Environment.DIRECTORY_DCIM + "/100ANDRO", Environment.DIRECTORY_DCIM + "/100MEDIA",
            Environment.DIRECTORY_DCIM + "/100MSDCF", "我的照片", "相机/照片", "My Pictures" };

    /**
     * Lower-casing first makes paths that differ only in letter case hash alike; a null path
     * throws NullPointerException.
     */
    public static String hashPath(String absolutePath) {
        return String.valueOf(absolutePath.toLowerCase().hashCode());
    }

    public static String[] getCameraDirHashes(){
        List<StorageVolume> list= StorageManager2.getInstance().getUsableVolumes();
        String[] hashes=new String[DIRECTORIES.length*list.size()];
        int index=0;
        for(StorageVolume v:list){
            for (int i = 0; i < DIRECTORIES.length; i++) {
                // Entries run volume by volume in DIRECTORIES order, so with two volumes the array
                // holds 14 hashes and the second volume's start at index 7.
                hashes[index++]=hashPath(v.path+"/"+DIRECTORIES[i]);
            }
        }
        return hashes;
    }
}
