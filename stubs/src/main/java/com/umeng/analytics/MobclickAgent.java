// Stand-in for Umeng's MobclickAgent (an analytics service): every call is a no-op.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Nothing is recorded or sent, unlike Umeng's agent, which reports sessions and events to its
 * service.
 */
public class MobclickAgent {

    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int du) {
    }
}
