package com.brivanix.kuaiya.remote.api;

import com.android.volley.VolleyError;

/**
 * Error listener that is also told whether the failed answer came from the cache.
 */
public interface CacheAwareErrorListener {
    void onErrorResponse(VolleyError error, boolean fromCache);
}
