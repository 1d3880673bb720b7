/*
 * Edits an Editable in place so that it does not start with '-', ' ' or '_' and is no longer than
 * len characters, and can show a toast naming the limit.
 */
package com.brivanix.kuaiya.util;

import android.app.Activity;
import android.text.Editable;

import com.brivanix.kuaiya.R;

public class EditTextLimiter {

    public static void limitLength(Editable s, Activity context, int len, boolean tip) {
        limitLength(s, context, len, tip, R.string.user_center_name_limit_tip);
    }

    public static void limitLength(Editable s, Activity context, int len, boolean tip, int tipID) {
        if (s.toString().startsWith("-")
                || s.toString().startsWith(" ")
                || s.toString().startsWith("_")) {
            // Only one leading character is removed per call, so "--a" becomes "-a".
            s.delete(0, 1);
        }
        String str = s.toString();

        if (str.length() > len) {
            str = str.substring(0, len);
            s.replace(0, s.length(), "" + str);
            if (tip) {
                ToastUtils.show(context, String.format(context.getString(tipID), len));
            }
        }
    }
}
