package com.brivanix.library.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return DeviceIdentifier.getDeviceId(context, false);
    }

    /** The telephony device id, or "" when there is none or it may not be read. */
    public static String getImei(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
        }
        return id == null ? "" : id;
    }

    /** The Wi-Fi MAC address as "aa:bb:cc:dd:ee:ff", or "" when there is none. */
    public static String getMac() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }
}
