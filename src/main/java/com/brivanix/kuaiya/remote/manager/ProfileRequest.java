/*
 * Volley GET request that parses a user profile from a JSON body into a ProfileResponse. Volley
 * calls parseNetworkResponse off the main thread. A 204 reply gives a response whose profile is
 * null. Any other body is decoded with the charset from the response headers and passed to
 * UserProfile.fromJson. Encoding or JSON failures become a ParseError for the error listener.
 * Response caching is turned off in the constructor, and headers set through setHeaders replace
 * the default ones.
 */
package com.brivanix.kuaiya.remote.manager;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.brivanix.library.user.UserProfile;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequest extends JsonRequest<ProfileRequest.ProfileResponse> {

    private long hardTtl;
    private long softTtl;
    private Map<String, String> headers;

    public ProfileRequest(String url, Response.Listener<ProfileResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        setShouldCache(false);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // Uses Volley's default headers until setHeaders has been called with a non-null map.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<ProfileResponse> parseNetworkResponse(
            NetworkResponse response) {

        Response<ProfileResponse> result;
        try {
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // Initialize the various timeouts.
            if (cacheEntry != null) {
                if (softTtl < 0) {
                    cacheEntry.ttl = softTtl + System.currentTimeMillis();
                } else {
                    cacheEntry.ttl = Long.MAX_VALUE;
                }
                if (hardTtl < 0) {
                    cacheEntry.softTtl = Long.MAX_VALUE;
                } else {
                    cacheEntry.softTtl = hardTtl + System.currentTimeMillis();
                }
            }
            // A 204 has no body to parse, so an empty ProfileResponse is returned.
            if (response.statusCode == 204) {
                result = Response.success(new ProfileResponse(), cacheEntry);
            } else {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                JSONObject json = new JSONObject(jsonString);
                ProfileResponse r = new ProfileResponse();
                r.profile = UserProfile.fromJson(json);
                result = Response.success(r, cacheEntry);
            }
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    public static class ProfileResponse {

        UserProfile profile;
    }
}
