package com.brivanix.kuaiya.helper;

import com.android.volley.i;
import com.android.volley.toolbox.m;

import org.json.JSONObject;

public class JsonRequest extends m {
    private i.b<JSONObject> listener;
    private i.a errorListener;
    public JsonRequest(int method, String url, JSONObject jsonRequest, i.b<JSONObject> listener, i.a errorListener) {
        // The parent gets null for both listeners. This class keeps its own and calls them from
        // the overrides below.
        super(method, url, jsonRequest,null, null);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected void a(i response) {
        if(listener != null) {
            // The cast assumes the response carries a JSONObject.
            listener.a((JSONObject) response.a, response.d);
        }
    }

    @Override
    public void b(i error) {
        if(errorListener != null) {
            errorListener.a(error.c, error.d);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only the error listener is dropped on cancel, and listener stays set.
        errorListener = null;
    }
}
