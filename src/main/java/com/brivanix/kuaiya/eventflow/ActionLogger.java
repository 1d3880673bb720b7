/*
 * Reports named actions as events through EventFlowManager, packing name, position id and action
 * into a JSON memo and tagging it with a fixed event id that separates user actions from system
 * actions.
 */
package com.brivanix.kuaiya.eventflow;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLogger {

    public static void reportUserAction(Context context, String name, String positionId, String action) {
        sendReport(context, name, positionId, action, "QJ-200-0001");
    }

    public static void reportSystemAction(Context context, String name, String positionId, String action) {
        sendReport(context, name, positionId, action, "QJ-200-0002");
    }

    /**
     * A JSONException is printed and the event is dropped.
     */
    private static void sendReport(Context context, String name, String positionId, String action, String event_id) {
        try {
            JSONObject memo = new JSONObject();
            memo.put("name", name);
            memo.put("id", positionId);
            memo.put("action", action);
            EventFlowManager.recordEventWithMemo(context, event_id, memo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
