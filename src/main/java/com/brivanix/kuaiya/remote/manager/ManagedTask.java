/*
 * Base for background runnables whose results, errors and final cancel come back through
 * TaskExecutor dispatches.
 */
package com.brivanix.kuaiya.remote.manager;

public abstract class ManagedTask<T> implements Runnable {

    protected boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    protected void deliverResult(T data) {
    }

    public void deliverError(int errorCode) {
    }

    abstract void deliverCancel();
}
