package com.brivanix.library.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Extra hardware ids that DeviceIdentifier derives a device UUID from; null when absent.
 */
class DeviceInfoHelper {

    static String getSeed(Context context) {
        String imei = DeviceUtil.getImei(context);
        return TextUtils.isEmpty(imei) ? null : imei;
    }

    static String getExtraSeed() {
        String mac = DeviceUtil.getMac();
        return TextUtils.isEmpty(mac) ? null : mac;
    }
}
