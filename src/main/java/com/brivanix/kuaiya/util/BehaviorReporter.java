package com.brivanix.kuaiya.util;

import android.content.Context;

import com.brivanix.kuaiya.eventflow.EventFlowManager;

/**
 * Reports a behaviour summary to the usage log.
 */
public class BehaviorReporter {

    public static void report(Context context, String type, String text) {
        EventFlowManager.recordEventWithMemo(context, type, text);
    }
}
