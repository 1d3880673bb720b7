package com.brivanix.kuaiya.remote.login;

import com.android.volley.VolleyError;

/**
 * Progress and outcome of LoginManager.login; may be called off the main thread.
 */
public interface LoginCallback {
    void onStatus(String status);

    void onFailed(String error);

    void onComplete();

    void onVolleyError(VolleyError error);
}
