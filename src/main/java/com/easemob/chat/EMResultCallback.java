package com.easemob.chat;

/**
 * Result of an asynchronous chat call.
 */
public interface EMResultCallback<T> {
    void onSuccess(T result);

    void onError(int code, String message);
}
