/*
 * apply saves asynchronously and returns nothing, while commit writes synchronously and reports
 * success.
 */
package com.brivanix.library.util;

import android.content.SharedPreferences;

public class EditorUtil {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
