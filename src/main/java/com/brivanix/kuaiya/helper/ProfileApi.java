package com.brivanix.kuaiya.helper;

import android.text.TextUtils;

import com.android.volley.h;
import com.android.volley.i;
import com.android.volley.toolbox.q;
import com.android.volley.toolbox.r;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.library.context.AppContext;

import org.json.JSONObject;

public class ProfileApi {
    private static String TAG = "DmRecommendHelper";
    private static Object requestTag = null;
    private static Object countTag = null;
    /**
     * A null or empty userid is dropped silently, and no listener is called.
     */
    public static void requestRecommend(final String userid, final i.d<String> listener, i.c errorListener) {
        if(!TextUtils.isEmpty(userid)) {
            enqueueRecommend(userid,listener, errorListener);
        }
    }

    /**
     * Does no userid check, unlike requestRecommend.
     */
    public static void enqueueRecommend(String userid, i.d<String> listener,
                                        i.c errorListener) {
        // The userid is inserted into the path as given.
        final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s", new Object[]{userid}));
        // request method 3 (DELETE in Volley)
        q request = new q(3, url, listener, errorListener);
        request.a(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        // One shared tag is created lazily, so every recommend request carries the same tag
        // object.
        if (requestTag == null) {
            requestTag = new Object();
        }
        request.a(requestTag);
        r.a(AppContext.getContext()).a(request);
    }

    public static void requestRecommendCount(final String userid, i.b<JSONObject> listener, i.a errorListener) {
        if(!TextUtils.isEmpty(userid)){
            final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s/count", new Object[]{userid}));

            // Same queue as the other calls, reached through the context field.
            h queue = r.a(AppContext.context);
            // request method 0 (GET in Volley)
            CachedJsonRequest request = new CachedJsonRequest(0, url, null, listener,errorListener);
            // The response is cached, with the TTLs set in CachedJsonRequest.
            request.setShouldCache(true);
            request.a(NetworkHelper.getRequestHeaders(AppContext.context));
            // Count requests get their own tag, separate from requestTag.
            if(countTag == null) {
                countTag = new Object();
            }
            request.a(countTag);

            queue.a(request);
        }
    }

    /**
     * Does no userid check, and data must not be null because toString is called on it.
     */
    public static void postRecommend(String userid, JSONObject data, i.d<String> listener, i.c errorListener) {
        final String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s", new Object[]{userid}));
        // request method 2 (PUT in Volley)
        q request = new q(2, url, listener, errorListener);
        request.c(data.toString());
        request.a(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        // No tag is set, unlike the other two requests.
        r.a(AppContext.getContext()).a(request);

    }
}
