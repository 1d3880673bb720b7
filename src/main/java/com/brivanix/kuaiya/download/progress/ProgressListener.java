/*
 * Receives each progress entry change on the main thread; info may be null once its weak reference
 * is cleared.
 */
package com.brivanix.kuaiya.download.progress;

public interface ProgressListener<T> {
    void onDownloadUpdate(DownloadProgressManager.ProgressEntry entry, T info);
}
