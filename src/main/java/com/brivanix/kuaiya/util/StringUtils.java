package com.brivanix.kuaiya.util;

/**
 * String checks.
 */
public class StringUtils {

    /** True for a non-empty string of digits; with trim, surrounding blanks are ignored. */
    public static boolean isNumeric(String text, boolean trim) {
        if (text == null) {
            return false;
        }
        String s = trim ? text.trim() : text;
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
