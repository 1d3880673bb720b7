/*
 * Holds a target and a listener list, and passes the target to listeners only between start and
 * stop. Repeated start or stop calls do nothing, so each hook runs once per state change; the
 * listener list is guarded by the instance lock.
 */
package com.brivanix.library.file.observer;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCategoryWatcher<T> implements CategoryWatcher<T> {
    protected T target;
    private List<Listener<T>> listeners = new ArrayList<Listener<T>>();
    private boolean started;

    public AbstractCategoryWatcher(T category) {
        target = category;
        started = false;
    }

    @Override
    public final void start() {
        if (!started) {
            onStart();
            // The flag is set after onStart, so changes reported during onStart reach no listener.
            started = true;
        }
    }

    @Override
    public final void stop() {
        if (started) {
            // Clearing the flag before onStop drops changes reported during teardown.
            started = false;
            onStop();
        }
    }

    @Override
    public final synchronized void addListener(Listener<T> listener) {
        // Duplicates are ignored, so a listener is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public final synchronized void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners() {
        if (isStarted()) {
            List<Listener<T>> snapshot;
            // Only the copy is made under the lock; callbacks run outside it.
            synchronized (this) {
                snapshot = new ArrayList<Listener<T>>(listeners);
            }
            // The snapshot lets a listener remove itself during onChanged; the last added is
            // still notified first.
            for (int i = snapshot.size()-1; i >=0 ; i--) {
                snapshot.get(i).onChanged(target);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    protected abstract void onStart();

    protected abstract void onStop();
}
