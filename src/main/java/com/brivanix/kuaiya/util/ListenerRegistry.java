/*
 * One shared instance holds the most recently registered activity through a weak reference, so the
 * registry does not keep that activity alive.
 */
package com.brivanix.kuaiya.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the main screen while it is registered and active.
 */
public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();
    private WeakReference<Activity> current;

    public static ListenerRegistry getInstance(Activity activity) {
        return instance;
    }

    public void register(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public void activate(Activity activity) {
        register(activity);
    }

    public void unregister(Activity activity) {
        // Clears only when the given activity is the one currently held; unregistering any other
        // activity changes nothing.
        if (current != null && current.get() == activity) {
            current = null;
        }
    }
}
