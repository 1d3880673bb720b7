/*
 * Classifies a file name by its extension alone, ignoring case, into image, audio or video codes,
 * and uses 0 for everything else.
 */
package com.brivanix.library.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaTypeUtils {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 3;

    private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("mp4", "3gp", "3gpp", "mkv",
            "avi", "mov", "flv", "wmv", "webm", "ts", "m4v", "rmvb", "mpg", "mpeg"));
    private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("mp3", "wav", "aac", "amr",
            "m4a", "ogg", "flac", "wma", "mid"));
    private static final Set<String> IMAGE = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif",
            "bmp", "webp"));

    /** By file extension: 3 image, 2 audio, 1 video, 0 anything else. */
    public static int getTypeByPath(String path) {
        if (path == null) {
            return 0;
        }
        int dot = path.lastIndexOf('.');
        // The text after the last dot is lowercased with Locale.US, so "Photo.JPG" gives "jpg" and
        // a name with no dot gives "", which matches no set.
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        // The three sets share no extension, so the order of the checks never changes the result.
        if (IMAGE.contains(ext)) {
            return TYPE_IMAGE;
        } else if (AUDIO.contains(ext)) {
            return TYPE_AUDIO;
        } else if (VIDEO.contains(ext)) {
            return TYPE_VIDEO;
        }
        return 0;
    }
}
