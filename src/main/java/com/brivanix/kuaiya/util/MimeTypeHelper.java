/*
 * Looks up the lower-cased text after the last dot in Android's MimeTypeMap; a null path, a path
 * with no dot, or an unknown extension gives "".
 */
package com.brivanix.kuaiya.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type from a file name's extension; "" when unknown.
 */
public class MimeTypeHelper {

    public static String getMimeType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
        return mime == null ? "" : mime;
    }
}
