/*
 * Sends a JSON object request with headers the caller chooses. setHeaders only stores the map that
 * Volley reads through getHeaders when it sends the request, so it must be called before the
 * request is added to a queue.
 */
package com.brivanix.kuaiya.remote.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest that sends the headers given by setHeaders.
 */
public class HeaderJsonObjectRequest extends JsonObjectRequest {
    private Map<String, String> headers;

    public HeaderJsonObjectRequest(int method, String url, JSONObject body,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    public HeaderJsonObjectRequest(String url, JSONObject body,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Without a method, Volley's JsonObjectRequest picks POST when body is non-null and GET
        // when it is null.
        super(url, body, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }
}
