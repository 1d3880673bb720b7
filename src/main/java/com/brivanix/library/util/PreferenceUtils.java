/*
 * Static helpers that read one string or boolean from, or write one value into, a
 * SharedPreferences file. Every call goes through prefs, so a null name selects the application's
 * default preferences and any other name selects a private file of that name. Each write builds
 * its own editor and hands it to EditorUtil.apply.
 */
package com.brivanix.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes one value of a preferences file; a null file name means the default
 * preferences.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context, String name) {
        return name == null ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String def) {
        return prefs(context, name).getString(key, def);
    }

    public static boolean getBoolean(Context context, String name, String key, boolean def) {
        return prefs(context, name).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        EditorUtil.apply(prefs(context, name).edit().putBoolean(key, value));
    }

    /** Stores a Boolean, Integer, Long or Float as such and anything else as its string. */
    public static void put(Context context, String name, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        // The instanceof chain decides the stored type: a Double or Short falls through to the
        // string branch, so 2.5d is stored as the string "2.5" and must be read back with
        // getString.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value reaches putString as null, which SharedPreferences treats as removing
            // the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        EditorUtil.apply(editor);
    }
}
