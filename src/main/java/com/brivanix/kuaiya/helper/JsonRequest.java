/*
 * Routes Volley JSON results to cache-aware listeners instead of plain Volley ones. The base
 * request is built without listeners, and the two delivery overrides call the stored listeners
 * with a false flag. cancel drops the error listener, so a cancelled request reports no error.
 */
package com.brivanix.kuaiya.helper;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.remote.api.CacheAwareErrorListener;
import com.brivanix.kuaiya.remote.api.CacheAwareListener;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;

import org.json.JSONObject;

public class JsonRequest extends HeaderJsonObjectRequest {
    private CacheAwareListener<JSONObject> listener;
    private CacheAwareErrorListener errorListener;
    public JsonRequest(int method, String url, JSONObject jsonRequest, CacheAwareListener<JSONObject> listener, CacheAwareErrorListener errorListener) {
        // The base class gets null listeners, so only the overrides below deliver anything.
        super(method, url, jsonRequest,null, null);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if(listener != null) {
            // Volley 1.2.1 does not tell whether this is the cached answer delivered first.
            listener.onResponse(response, false);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if(errorListener != null) {
            // Errors are likewise always flagged false.
            errorListener.onErrorResponse(error, false);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only the error listener is cleared; the success listener stays set.
        errorListener = null;
    }
}
