/*
 * Sends lyric search and tag lookups to the server as Volley GET requests whose JSON replies reach
 * the caller's listeners. Each method builds an http URL on the host from ApiUrls, sets headers
 * from NetworkHelper for the app context, and adds the request to the queue RequestQueues returns.
 */
package com.brivanix.kuaiya.remote.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brivanix.library.context.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 歌词API
 *
 */
public class LyricApi{
    /**
     * 搜索
     *
     * @param name 搜索名称
     * @param category 分类
     * @param from 起始位置
     * @param size 数量
     */
    public static void searchLyrics(String name, int category, int from, int size, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The path is formatted before the host is prepended, and the name is URL-encoded as
            // UTF-8 so spaces or non-ASCII text stay valid; for example, from=20 and size=10 give
            // "&from=20&size=10".
            String url = ApiUrls.buildUrl(ApiUrls.format("/v1/lyrec/homesearch?name=%s&cat=%d&from=%d&size=%d",
                    URLEncoder.encode(name, "utf-8"), category, from, size));
            // 0 为 GET 请求
            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
            RequestQueues.get(AppContext.getContext()).add(request);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, only the trace is printed: no request is queued and neither
            // listener is called.
            e.printStackTrace();
        }
    }


    /**
     * 获取标签
     */
    public static void getTags(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The path is fixed with no parameters, so no encoding or formatting is needed.
        String url = ApiUrls.buildUrl("/v1/lyrec/tags");
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }
}
