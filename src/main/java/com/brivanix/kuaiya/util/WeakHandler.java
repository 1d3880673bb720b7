package com.brivanix.kuaiya.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Main-thread Handler that holds its owner weakly; get() is null once the owner is gone.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    public T get() {
        return owner.get();
    }

    public T getOwner() {
        return get();
    }

    public T getHost() {
        return get();
    }

    public T getActivity() {
        return get();
    }
}
