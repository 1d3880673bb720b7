package com.brivanix.kuaiya.es.ui.chat;

import android.text.TextUtils;

/**
 * Checks a mainland mobile number: 11 digits starting with 1.
 */
public class PhoneValidator {

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && phone.trim().matches("1\\d{10}");
    }

    public static boolean isValidPhoneNumber(String phone) {
        return isValidPhone(phone);
    }
}
