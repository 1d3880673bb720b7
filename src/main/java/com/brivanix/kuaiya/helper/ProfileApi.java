/*
 * Static helpers that build the user-recommend endpoint URLs and put requests on the app's shared
 * Volley queue with standard headers. The read and remove requests each carry one tag object
 * shared by every request of that kind, so they can be matched as a group. The count request is
 * cached through CachedJsonRequest, and its result goes to cache-aware listeners.
 */
package com.brivanix.kuaiya.helper;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.CacheAwareErrorListener;
import com.brivanix.kuaiya.remote.api.CacheAwareListener;
import com.brivanix.kuaiya.remote.api.HeaderStringRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;

import org.json.JSONObject;

public class ProfileApi {
    private static String TAG = "DmRecommendHelper";
    /**
     * Created on first use and then reused by every later remove request.
     */
    private static Object requestTag = null;
    private static Object countTag = null;
    public static void requestRecommend(final String userid, final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A null or empty user id sends nothing, and no listener is called.
        if(!TextUtils.isEmpty(userid)) {
            enqueueRecommend(userid,listener, errorListener);
        }
    }

    public static void enqueueRecommend(String userid, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        // The user id is put into the path as given; unlike requestRecommend, this method does not
        // check it.
        final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s", new Object[]{userid}));
        // request method 3 (DELETE in Volley)
        HeaderStringRequest request = new HeaderStringRequest(3, url, listener, errorListener);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        // The tag is shared across calls, so one tag matches all remove requests made so far.
        if (requestTag == null) {
            requestTag = new Object();
        }
        request.setTag(requestTag);
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    public static void requestRecommendCount(final String userid, CacheAwareListener<JSONObject> listener, CacheAwareErrorListener errorListener) {
        if(!TextUtils.isEmpty(userid)){
            final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s/count", new Object[]{userid}));

            RequestQueue queue = RequestQueues.get(AppContext.context);
            // request method 0 (GET in Volley)
            CachedJsonRequest request = new CachedJsonRequest(0, url, null, listener,errorListener);
            // Caching is enabled so that the expiry set in CachedJsonRequest applies to the stored
            // answer.
            request.setShouldCache(true);
            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
            if(countTag == null) {
                countTag = new Object();
            }
            request.setTag(countTag);

            queue.add(request);
        }
    }

    public static void postRecommend(String userid, JSONObject data, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s", new Object[]{userid}));
        // request method 2 (PUT in Volley)
        HeaderStringRequest request = new HeaderStringRequest(2, url, listener, errorListener);
        // The JSON is sent as its string form; data must not be null. This request gets no tag.
        request.setBody(data.toString());
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);

    }
}
