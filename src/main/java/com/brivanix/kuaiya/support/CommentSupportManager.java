/*
 * Sends a like or unlike for a video as a PUT through the shared Volley queue, and refuses a
 * second request for the same video until the first one answers. The set of pending ids is shared
 * by setSupport and the listeners' call to done. Both methods hold the class lock, so the check
 * and the add happen together.
 */
package com.brivanix.kuaiya.support;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderStringRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Likes and unlikes of videos: PUT /v8/comment/res/{resId}/support/{up|down}, at most one request
 * per video at a time.
 */
public class CommentSupportManager {
    private static final Set<String> pending = new HashSet<>();

    /**
     * Queues the request; false (nothing sent) when offline or a request for this video is still
     * pending.
     */
    public static synchronized boolean setSupport(final String resId, boolean up) {
        Context context = AppContext.getContext();
        // For example, two quick taps on video 42 send one request; the second call returns false
        // until that request succeeds or fails.
        if (!NetworkHelper.isConnected(context) || pending.contains(resId)) {
            return false;
        }
        pending.add(resId);
        String url = ApiUrls.buildUrl(ApiUrls.format("/v8/comment/res/%s/support/%s", resId, up ? "up" : "down"));
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success and failure both clear the id, so a failed request does not block later
                // ones.
                done(resId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                done(resId);
            }
        });
        request.setHeaders(NetworkHelper.getRequestHeaders(context));
        RequestQueues.get(context).add(request);
        return true;
    }

    private static synchronized void done(String resId) {
        pending.remove(resId);
    }
}
