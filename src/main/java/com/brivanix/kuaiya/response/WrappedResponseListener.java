/*
 * Volley response listener that runs the subclass handling first, then passes the same response to
 * an optional delegate.
 */
package com.brivanix.kuaiya.response;

import com.android.volley.Response;

public abstract class WrappedResponseListener<T> implements Response.Listener<T> {

    private Response.Listener<T> delegate;

    public WrappedResponseListener(Response.Listener<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * final fixes this order for subclasses; a null delegate just skips forwarding.
     */
    @Override
    public final void onResponse(T t) {
        handleResponse(t);
        if (delegate != null) {
            delegate.onResponse(t);
        }
    }

    protected abstract void handleResponse(T t);
}
