package com.brivanix.kuaiya.remote.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.AppUtils;
import com.brivanix.library.util.DeviceIdentifier;

import java.util.HashMap;

/**
 * Network state and the common request headers of the app's server calls.
 */
public class NetworkHelper {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "wifi", "mobile" or "none" without a network. */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static int getVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }

    /** Version of the app build the headers report as X-ZV: this app's own version code. */
    public static int getZapyaVersion(Context context) {
        return AppUtils.getVersionCode(context);
    }

    public static String getChannel(Context context) {
        return AppUtils.getChannel(context);
    }

    /**
     * A new mutable map each call, the same headers as DmMessageApi.buildHeaders: version, channel,
     * device id, product id, network, and the current user's id and cookie when there is one.
     */
    public static HashMap<String, String> getRequestHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-VC", String.valueOf(getVersionCode(context)));
        headers.put("X-ZV", String.valueOf(getZapyaVersion(context)));
        headers.put("X-CHN", getChannel(context));
        String uuid = DeviceIdentifier.getDeviceId(context, false);
        if (!TextUtils.isEmpty(uuid)) {
            headers.put("X-UUID", uuid);
        }
        headers.put("X-PID", "50000");
        headers.put("Cache-Control", "no-cache");
        headers.put("X-Network", getNetworkTypeName(context));
        LoginUser user = UserSession.getInstance().getCurrentUser();
        if (user != null && user.userId != null) {
            headers.put("X-UserId", user.userId);
        }
        if (user != null && !TextUtils.isEmpty(user.cookie)) {
            headers.put("X-CK", user.cookie);
        }
        return headers;
    }
}
