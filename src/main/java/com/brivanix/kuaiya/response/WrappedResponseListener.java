package com.brivanix.kuaiya.response;

import com.android.volley.i;

public abstract class WrappedResponseListener<T> implements i.d<T> {

    private i.d<T> delegate;

    public WrappedResponseListener(i.d<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Final, so handleResponse always runs first and the optional delegate always runs after it.
     */
    @Override
    public final void a(T t) {
        handleResponse(t);
        if (delegate != null) {
            delegate.a(t);
        }
    }

    protected abstract void handleResponse(T t);
}
