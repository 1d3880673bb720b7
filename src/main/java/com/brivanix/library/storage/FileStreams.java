/*
 * Opens an output stream for a File. A path on a SAF-accessible volume gets a content-resolver
 * file descriptor for its document URI, and any other path gets an ordinary FileOutputStream.
 */
package com.brivanix.library.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivanix.library.context.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileStreams {

    public static OutputStream openForWrite(File file) throws FileNotFoundException {

        return openOutput(file, false);
    }


    public static OutputStream openOutput(File file, boolean append) throws FileNotFoundException {
        // Non-null only for volumes marked safAccessible, because the lookup returns null
        // otherwise.
        StorageVolume volume = StorageManager2.getInstance().findVolumeForFile(file);

        OutputStream to = null;
        try {
            if (volume != null) {
                Uri u = DmTreeDocumentFile.uriForFile(volume, file);
                if (append) {
                    ParcelFileDescriptor pfd = AppContext.getContext().getContentResolver()
                            .openFileDescriptor(u, "wa");
                    to = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                } else {
                    // The descriptor is opened on a specific document id, so a missing document is
                    // created through SAF first.
                    if (!file.exists()) {
                        try {
                            if (file instanceof DmTreeDocumentFile) {
                                file.createNewFile();
                            } else {
                                // A plain File is rewrapped so that its createNewFile goes through
                                // the document provider.
                                File f = StorageFiles.fromPath(file.getAbsolutePath());
                                f.createNewFile();
                            }
                        } catch (IOException e) {
                            // The IOException is turned into FileNotFoundException to fit the
                            // declared signature; its message is dropped.
                            throw new FileNotFoundException();
                        }
                    }
                    ParcelFileDescriptor pfd = AppContext.getContext().getContentResolver()
                            .openFileDescriptor(u, "w");
                    // Closing the returned stream also closes the file descriptor.
                    to = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                }

            } else {
                to = new FileOutputStream(file, append);
            }
        } catch (SecurityException e) {
            // A provider refusal, such as no tree permission, surfaces to callers as
            // FileNotFoundException.
            throw new FileNotFoundException();
        }
        return to;
    }
}
