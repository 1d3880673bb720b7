package com.brivanix.kuaiya.remote.api;

/**
 * Response listener that is also told whether the answer came from the cache.
 */
public interface CacheAwareListener<T> {
    void onResponse(T response, boolean fromCache);
}
