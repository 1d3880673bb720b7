/*
 * Issues a GET for a JSON array with headers the caller chooses. setHeaders only stores a map that
 * Volley reads through getHeaders when it sends the request, so it must be called before the
 * request is queued.
 */
package com.brivanix.kuaiya.remote.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

/**
 * JsonArrayRequest (GET) that sends the headers given by setHeaders.
 */
public class HeaderJsonArrayRequest extends JsonArrayRequest {
    private Map<String, String> headers;

    public HeaderJsonArrayRequest(String url, Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's own headers.
        return headers != null ? headers : super.getHeaders();
    }
}
