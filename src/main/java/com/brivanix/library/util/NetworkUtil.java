/*
 * Reads connectivity and display state through the application context held by AppContext.
 * isNetworkConnected and isWifiConnected both go through getActiveNetworkInfo, which returns null
 * when the context, the service or the query is unavailable, and both treat null as not connected.
 */
package com.brivanix.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brivanix.library.context.AppContext;

public class NetworkUtil {

    /**
     * Any exception from the connectivity query is swallowed and returns null.
     */
    static public NetworkInfo getActiveNetworkInfo() {
        if (AppContext.getContext() == null) {
            return null;
        }

        ConnectivityManager connectivity = (ConnectivityManager) AppContext.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        NetworkInfo info = null;
        try {
            info = connectivity.getActiveNetworkInfo();
        } catch (Exception ex) {
        }
        return info;
    }

    static public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    static public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null) {
            // Wi-Fi counts only when the active network is both connected and of type TYPE_WIFI.
            return info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * Unlike getActiveNetworkInfo, this needs AppContext to already hold a context.
     */
    static public DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) AppContext.getContext().
                getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;

    }

    /**
     * Case-sensitive substring match on the model name.
     */
    static public boolean isHtcDevice() {
        return Build.MODEL.contains("HTC");
    }

}
