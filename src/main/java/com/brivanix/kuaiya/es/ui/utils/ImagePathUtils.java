package com.brivanix.kuaiya.es.ui.utils;

import java.io.File;

/**
 * Paths of chat pictures.
 */
public class ImagePathUtils {

    /**
     * The thumbnail of a picture: "th" + its name, in the same folder.
     */
    public static String getThumbnailPath(String path) {
        File file = new File(path);
        return new File(file.getParentFile(), "th" + file.getName()).getPath();
    }
}
