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

    public static String getHost() {
        return "hc.brivanix.net";
    }
}
