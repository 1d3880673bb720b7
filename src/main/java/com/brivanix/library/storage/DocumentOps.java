/*
 * Each call wraps the URI with DocumentFile.fromSingleUri and asks it to delete or to report write
 * access; a null wrapper answers false.
 */
package com.brivanix.library.storage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

/**
 * Single-document operations on SAF document URIs.
 */
class DocumentOps {

    static boolean delete(Context context, Uri uri) {
        DocumentFile f = DocumentFile.fromSingleUri(context, uri);
        return f != null && f.delete();
    }

    static boolean canWrite(Context context, Uri uri) {
        DocumentFile f = DocumentFile.fromSingleUri(context, uri);
        return f != null && f.canWrite();
    }
}
