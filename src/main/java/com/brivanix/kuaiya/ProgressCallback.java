/*
 * Abstract progress hook reporting the amount done, the total and the current file.
 */
package com.brivanix.kuaiya;

public abstract class ProgressCallback {
    protected abstract void onProgress(long dealed, long total, String currentFile);
}
