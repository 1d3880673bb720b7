package com.brivanix.kuaiya.remote.api;

import com.android.volley.i;
import com.android.volley.toolbox.m;
import com.android.volley.toolbox.r;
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
    public static void searchLyrics(String name, int category, int from, int size, i.d<JSONObject> listener, i.c errorListener) {
        try {
            // The name is URL-encoded as UTF-8 so spaces or '&' cannot break the query. A null
            // name throws NullPointerException.
            String url = ApiUrls.buildUrl(ApiUrls.format("/v1/lyrec/homesearch?name=%s&cat=%d&from=%d&size=%d",
                    URLEncoder.encode(name, "utf-8"), category, from, size));
            // 0 为 GET 请求
            m request = new m(0, url, null, listener, errorListener);
            request.a(NetworkHelper.getRequestHeaders(AppContext.getContext()));
            r.a(AppContext.getContext()).a(request);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run. If it
            // did, no request would be sent and neither listener would be called.
            e.printStackTrace();
        }
    }


    /**
     * 获取标签
     */
    public static void getTags(i.d<JSONObject> listener, i.c errorListener) {
        // This request takes no query parameters. It sends the same headers as searchLyrics.
        String url = ApiUrls.buildUrl("/v1/lyrec/tags");
        m request = new m(0, url, null, listener, errorListener);
        request.a(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        r.a(AppContext.getContext()).a(request);
    }
}
