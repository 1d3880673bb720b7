/*
 * Sends a raw byte body through Volley and hands the listener only the HTTP status code of the
 * answer, not its content. The caller builds the request, may set headers, and adds it to a queue.
 * Volley then reads getHeaders, getBodyContentType and getBody to send it, parses the answer in
 * parseNetworkResponse and passes the result to deliverResponse.
 */
package com.brivanix.kuaiya.remote.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Collections;
import java.util.Map;

/**
 * Sends a byte[] body and yields the HTTP status code of the answer.
 */
public class BytePostRequest extends Request<Integer> {
    private final byte[] body;
    private final Response.Listener<Integer> listener;
    private Map<String, String> headers;

    public BytePostRequest(int method, String url, byte[] body, Response.Listener<Integer> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    public BytePostRequest(String url, byte[] body, Response.Listener<Integer> listener,
                           Response.ErrorListener errorListener) {
        this(Method.POST, url, body, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without setHeaders, or after setHeaders(null), no extra headers are sent.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        // The null cache entry keeps the answer out of Volley's cache; for example a 200 reply
        // delivers 200 to the listener.
        return Response.success(response.statusCode, null);
    }

    @Override
    protected void deliverResponse(Integer response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
