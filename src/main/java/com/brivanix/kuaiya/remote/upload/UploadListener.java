package com.brivanix.kuaiya.remote.upload;

/**
 * Per-task upload callbacks, from start through progress to success or failure.
 */
public interface UploadListener extends com.qiniu.android.storage.UpCancellationSignal {
    void onStart(TransferTask task);
    void onProgress(TransferTask task, double progress);
    void onFailure(TransferTask task, int code, String err);
    void onSuccess(TransferTask task);
}
