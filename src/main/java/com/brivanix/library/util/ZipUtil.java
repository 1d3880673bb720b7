/*
 * Gzips a byte array in memory and returns the compressed bytes, or null when the stream reports
 * an IOException.
 */
package com.brivanix.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

    /** Gzips the bytes; null if that fails. */
    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            // Closing writes the gzip trailer, so reading bos before this would give incomplete
            // output.
            gz.close();
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
