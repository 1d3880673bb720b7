/*
 * Issues the Volley GET requests behind the search and recommendation screens. Tags come through
 * LyricApi. Tagged-file search and recommendations build an API URL, attach NetworkHelper headers
 * and add the request to the shared queue. Results and errors reach the caller only through the
 * given listeners.
 */
package com.brivanix.kuaiya.mvp.remote;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.LyricApi;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.library.context.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MediaRemote extends BaseRemote {


    public MediaRemote(Context context) {
        super(context);
    }

    public void loadTags(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        LyricApi.getTags(listener, errorListener);
    }

    /**
     * Each tag is URL-encoded as UTF-8, so a tag of "a b" is sent as a+b. The page size is fixed
     * at 10.
     */
    public void searchFiles(String tag0, String tag1, String tag2, int type, int page, Response.Listener<JSONObject> listener, Response.ErrorListener
            errorListener) {

        try {
            String url = ApiUrls.buildUrl(ApiUrls.format("/v1/lyrec/taggedfiles?t0=%s&t1=%s&t2=%s&t=%d&page=%d&size=%d",
                    URLEncoder.encode(tag0, "utf-8"), URLEncoder.encode(tag1, "utf-8"), URLEncoder
                            .encode(tag2, "utf-8"), type, page, 10));

            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

            // The headers and the queue come from AppContext's context, not from the context
            // passed to the constructor.
            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
            RequestQueues.get(AppContext.getContext()).add(request);

        } catch (UnsupportedEncodingException e) {
            // If encoding throws, no request is queued and neither listener is called.
            e.printStackTrace();
        }
    }

    public void loadRecommend(int offset, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // offset goes into the URL unchanged, and no page size is sent.
        String url = ApiUrls.buildUrl(ApiUrls.format("/v8/recommend/fastrec?offset=%d", offset));

        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

}
