/*
 * Sends a string request with optional caller headers and an optional JSON text body. setHeaders
 * and setBody only store values, which Volley reads through getHeaders, getBodyContentType and
 * getBody when it sends the request, so both must be set before the request is queued. The content
 * type and the body both depend on whether a body was set.
 */
package com.brivanix.kuaiya.remote.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * StringRequest that sends the headers given by setHeaders and, when setBody was called, that
 * JSON text as its body.
 */
public class HeaderStringRequest extends StringRequest {
    private Map<String, String> headers;
    private String body;

    public HeaderStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public HeaderStringRequest(String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setBody(String json) {
        this.body = json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Without a JSON body, Volley's default form content type stays.
        return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body == null) {
            return super.getBody();
        }
        try {
            return body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Reached only if the runtime lacks UTF-8; the platform default charset is used then.
            return body.getBytes();
        }
    }
}
