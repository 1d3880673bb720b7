/*
 * BufferedInputStream that counts the bytes returned by its array read. After each read it passes
 * the running total and the fraction of totalSize to an optional listener.
 */
package com.brivanix.pic.widget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that reports how much of totalSize bytes has been read.
 */
public class InputStreamWrapper extends BufferedInputStream {
    private final long totalSize;
    private long readTotal;
    private InputStreamProgressListener listener;

    public interface InputStreamProgressListener {
        void onProgress(float progress, long readTotal, long totalSize);
    }

    public InputStreamWrapper(InputStream in, int size, long totalSize) {
        super(in, size);
        this.totalSize = totalSize;
    }

    public void setProgressListener(InputStreamProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only positive counts are added; -1 at the end of the stream and 0 change nothing.
        if (n > 0) {
            readTotal += n;
            // A totalSize of 0 or less, such as an unknown length of -1, disables reports and the
            // division; 4096 bytes read of 16384 reports 0.25.
            if (listener != null && totalSize > 0) {
                listener.onProgress((float) readTotal / totalSize, readTotal, totalSize);
            }
        }
        return n;
    }
}
