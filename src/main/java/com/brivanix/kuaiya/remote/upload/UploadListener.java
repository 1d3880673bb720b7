package com.brivanix.kuaiya.remote.upload;

/**
 * Per-task upload callbacks: state changes to persist, progress, and completion or failure.
 */
public interface UploadListener extends com.qiniu.android.storage.UpCancellationSignal {
    void onComplete(TransferTask task);
    void onProgress(TransferTask task, double progress);
    void onFailure(TransferTask task, int code, String err);
    void onStateChanged(TransferTask task);
}
