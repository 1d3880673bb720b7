/*
 * Callback receiving the watched target whenever a change is reported.
 */
package com.brivanix.library.file.observer;

public interface Listener<T> {
    void onChanged(T category);
}
