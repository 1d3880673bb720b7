/*
 * A JSONObject whose put methods and typed getters catch JSONException instead of throwing it. A
 * failed put returns null instead of this object, a failed getString returns null, and the numeric
 * getters return 0. Callers cannot tell a stored 0 from a missing or unconvertible key, and a
 * chain of put calls cannot continue after one fails.
 */
package com.brivanix.library.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {

    /**
     * This constructor still throws JSONException for text that does not parse.
     */
    public SafeJsonObject(String json) throws JSONException {
        super(json);
    }

    public SafeJsonObject() {
        super();
    }

    /**
     * Returns null instead of this object when the underlying put rejects the value.
     */
    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONObject put(String name, int value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONObject put(String name, double value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONObject put(String name, long value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the key is missing or the value cannot be read as a
     * string.
     */
    @Override
    public String getString(String name) {
        try {
            return super.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public double getDouble(String name) {
        try {
            return super.getDouble(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return super.getLong(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns 0 both for a missing key and for a value that cannot be converted to an int.
     */
    @Override
    public int getInt(String name) {
        try {
            return super.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }
}
