/*
 * Contract for starting, stopping and managing listeners on a watched target.
 */
package com.brivanix.library.file.observer;

public interface CategoryWatcher<T> {

    void start();

    void stop();

    void addListener(Listener<T> listener);

    void removeListener(Listener<T> listener);
}
