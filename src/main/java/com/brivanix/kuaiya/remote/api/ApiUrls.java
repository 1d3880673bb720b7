package com.brivanix.kuaiya.remote.api;

/**
 * URL构造类
 */
public class ApiUrls {

    /**
     * The path is appended directly after the host, so it must start with "/". Requests go over
     * plain http.
     */
    public static String buildUrl(String url) {
        return "http://" + getHost() + url;
    }

    public static String format(String url, Object... args) {
        return String.format(url, args);
    }

    // 第二个参数未被使用
    public static String getProfileUrl(String uid, String extra) {
        // The host has no '%', so formatting after buildUrl fills only the %s; the uid is inserted
        // without URL encoding.
        return format(buildUrl("/v8/users/profile?uid=%s"), new Object[]{uid});
    }

    private static volatile String host = "hc.brivanix.net";

    /** The server host (and optional ":port") that every URL of the app is built on. */
    public static String getHost() {
        return host;
    }

    public static void setHost(String newHost) {
        host = newHost;
    }
}
