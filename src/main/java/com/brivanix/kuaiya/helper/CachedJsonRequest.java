package com.brivanix.kuaiya.helper;

import com.android.volley.Cache;
import com.android.volley.ParseError;
import com.android.volley.g;
import com.android.volley.i;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedJsonRequest extends JsonRequest{
    private long ttl;
    private long softTtl;

    public CachedJsonRequest(int method, String url, JSONObject jsonRequest, i.b<JSONObject> listener, i.a errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected i<JSONObject> a(g response) {

        Cache.Entry cacheEntry = com.android.volley.toolbox.g.a(response);

        // With both fields left at their default 0, ttl becomes Long.MAX_VALUE and softTtl becomes
        // the current time.
        if( ttl < 0L) {
            cacheEntry.ttl = ttl + System.currentTimeMillis();
        } else {
            cacheEntry.ttl = Long.MAX_VALUE;
        }

        // A negative softTtl means the entry never needs a refresh.
        if (softTtl < 0L) {
            cacheEntry.softTtl = Long.MAX_VALUE;
        } else {
            cacheEntry.softTtl = softTtl + System.currentTimeMillis();
        }

        i<JSONObject> result;
        // A bad charset and bad JSON both become a ParseError result rather than an exception.
        try {
            String jsonStr = new String(response.b,
                    com.android.volley.toolbox.g.a(response.c));
            JSONObject jsonObject = new JSONObject(jsonStr);
            result = i.a(jsonObject, cacheEntry);
        }
        catch (UnsupportedEncodingException e) {
            result = i.a(new ParseError(e));
        }
        catch (JSONException e) {
            result = i.a(new ParseError(e));
        }
        return result;
    }

    public void setShouldCache(boolean shouldCache) {
        this.a = shouldCache;
    }
}
