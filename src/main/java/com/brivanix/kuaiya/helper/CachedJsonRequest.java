/*
 * Parses a Volley network response into a JSONObject and overrides the cache expiry times that
 * Volley derived from the HTTP headers. All other behaviour, including how results reach the
 * cache-aware listeners, comes from JsonRequest.
 */
package com.brivanix.kuaiya.helper;

import com.android.volley.Cache;
import com.android.volley.ParseError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brivanix.kuaiya.remote.api.CacheAwareErrorListener;
import com.brivanix.kuaiya.remote.api.CacheAwareListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedJsonRequest extends JsonRequest{
    /**
     * Offsets in milliseconds from the moment of parsing; nothing in this class assigns them, so
     * both keep the default 0.
     */
    private long ttl;
    private long softTtl;

    public CachedJsonRequest(int method, String url, JSONObject jsonRequest, CacheAwareListener<JSONObject> listener, CacheAwareErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        // parseCacheHeaders yields null when the headers forbid caching; the entry then stays null
        // and is passed on unchanged.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

        if (cacheEntry != null) {
        // A negative ttl is added to the current time; zero or positive means the entry never
        // hard-expires.
        if( ttl < 0L) {
            cacheEntry.ttl = ttl + System.currentTimeMillis();
        } else {
            cacheEntry.ttl = Long.MAX_VALUE;
        }

        // A negative softTtl means the entry never needs a refresh; otherwise a refresh is due
        // softTtl ms from now, so 0 makes it due at once.
        if (softTtl < 0L) {
            cacheEntry.softTtl = Long.MAX_VALUE;
        } else {
            cacheEntry.softTtl = softTtl + System.currentTimeMillis();
        }
        }

        Response<JSONObject> result;
        try {
            // The charset comes from the Content-Type header; decoding or JSON errors turn into a
            // ParseError instead of a thrown exception.
            String jsonStr = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(jsonStr);
            result = Response.success(jsonObject, cacheEntry);
        }
        catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        catch (JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
