// Stand-in for the chat SDK's callback interface, in the shape this app calls it (onSuccess takes the result).
package com.easemob;

public interface EMCallBack {
    void onSuccess(Object result);

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
