/*
 * Wraps one int as a hash key: two instances are equal exactly when their value fields match, and
 * that value is also the hash.
 */
package com.brivanix.kuaiya.image;

public class CacheKey {
    public int value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey key = (CacheKey) o;

        return value == key.value;

    }

    @Override
    public int hashCode() {
        return value;
    }
}
