/*
 * Wraps the Storage Access Framework calls that create and rename documents through the context's
 * content resolver. Any failure, checked ones included, reaches callers as an undeclared throw.
 * createDirectory is createDocument with the directory MIME type.
 */
package com.brivanix.library.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DocumentsContractHelper {

    public static Uri createDocument(Context context, Uri parentDocumentUri,
                                     String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), parentDocumentUri, mimeType, displayName);
        } catch (Throwable e) {
            // rethrowUnchecked never returns normally; the throw here only gives the compiler an
            // exit from the catch block.
            throw rethrowUnchecked(e);
        }
    }

    public static Uri createDirectory(Context context, Uri parentDocumentUri,
                                      String displayName) {
        return createDocument(context, parentDocumentUri, Document.MIME_TYPE_DIR, displayName);
    }

    public static Uri renameDocument(Context context, Uri documentUri, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), documentUri, displayName);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic erasure makes this cast a no-op at run time, so the same throwable object
        // propagates with no ClassCastException.
        throw (T) thrown;
    }
}
