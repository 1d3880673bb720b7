/*
 * Parses JSON string arrays and turns string lists back into JSON. toList, toJson and toJsonString
 * only delegate to parseStringList, parseArray and fromList.
 */
package com.brivanix.kuaiya.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON arrays of strings to and from lists. Bad JSON gives null (arrays) or an empty list.
 */
public class JsonUtils {

    public static JSONArray parseArray(String json) {
        try {
            // Null input and malformed JSON both give null instead of throwing.
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean containsValue(JSONArray array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string items into text, so the number 5 matches "5"; a null
                // value never matches.
                if (array.optString(i).equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new, modifiable list of the array's strings. */
    public static List<String> parseStringList(String json) {
        List<String> list = new ArrayList<String>();
        JSONArray array = parseArray(json);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element is added as text through optString, so an array like [1,"a"] gives
                // the list "1", "a".
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static List<String> toList(String json) {
        return parseStringList(json);
    }

    public static String toJsonString(List<String> list) {
        return fromList(list);
    }

    public static String fromList(List<String> list) {
        return new JSONArray(list).toString();
    }

    public static JSONArray toJson(String json) {
        return parseArray(json);
    }
}
