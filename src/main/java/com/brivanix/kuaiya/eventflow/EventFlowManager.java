/*
 * Collects analytics events in memory, merges them into one JSON document saved under the key flow
 * in the event_flow preferences, and uploads that document through HttpJobQueue before clearing
 * it. Recording appends an Entry and, once enough entries or time have built up, posts a flush to
 * FlushHandler; after the first flush is scheduled, FlushHandler also flushes every 15 s and
 * uploads every 30 s. recordUserEvent takes a separate path, sending one run-log request per call
 * without touching the saved flow. Pending entries are shared between callers and the handler, so
 * iteration and clearing hold the list's lock.
 */
package com.brivanix.kuaiya.eventflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.AppUtils;
import com.brivanix.library.util.DeviceUtil;
import com.brivanix.library.util.EditorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFlowManager {

    /**
     * A synchronized list still needs the explicit lock used in flushEntries while it is iterated.
     */
    private static final List<Entry> pendingEntries = Collections.synchronizedList(new ArrayList<Entry>());
    private static SharedPreferences prefs;
    private static EventListener flushHandler;
    /**
     * Time of the first recorded event; entries recorded without a duration measure from here, and
     * it is saved as ft in a new flow.
     */
    private static long startTime = 0L;
    private static long pendingSince = 0L;
    private static boolean flushScheduled = false;
    private static long lastFlushTime = 0L;
    public static String userId = null;
    public static String channel = null;
    private static long lastSendTime = 0L;
    public static boolean debugEnabled = false;

    public static void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("event_flow", context.MODE_PRIVATE);
        }
    }

    /**
     * Created once, on the first scheduled flush; this also starts the periodic 111 and 112
     * message chains.
     */
    private static void initFlushHandler() {
        if (flushHandler == null) {
            flushHandler = new FlushHandler();
            flushHandler.sendEmptyMessageDelayed(111, 15000);
            flushHandler.sendEmptyMessageDelayed(112, 30000);
        }
    }

    public static void recordEvent(Context context, String event) {
        recordEventWithDuration(context, event, null, 0, false);
    }

    public static void recordEventWithMemo(Context context, String event, String memo) {
        recordEventWithDuration(context, event, memo, 0, false);
    }


    public static void recordEventWithDuration(Context context, String event, String memo, long durationMs, boolean immediate) {
        if (context == null) {
            context = AppContext.getContext();
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // A zero duration becomes the time since startTime, and only a positive duration adds a
        // timestamp. Example: a first event at T and a second at T plus 2500 ms, both with 0, give
        // dt 0 and dt 2500, neither with t.
        Entry entry = new Entry(event, durationMs == 0 ? (System.currentTimeMillis() - startTime) : durationMs, memo, durationMs > 0);
        enqueue(context.getApplicationContext(), entry, immediate);
    }

    private static void enqueue(Context context, Entry entry, boolean immediate) {
        synchronized (pendingEntries) {
            pendingEntries.add(entry);
        }
        // Flushes once five entries are pending, more than 3 s have passed since the last flush,
        // or the caller asks; lastFlushTime starts at 0, so the first event always flushes.
        if (pendingEntries.size() >= 5 ||
                System.currentTimeMillis() - lastFlushTime > 3000 || immediate) {
            lastFlushTime = System.currentTimeMillis();
            scheduleFlush(context, immediate);
        }
    }

    private static void scheduleFlush(final Context context, final boolean immediate) {
        initFlushHandler();
        flushHandler.post(new Runnable() {
            @Override
            public void run() {
                flushEntries(context, immediate);
            }
        });
    }

    private static void flushEntries(Context context, boolean immediate) {
        initPrefs(context);
        // A missing flow starts a new document with language, SDK level, device id and startTime;
        // an existing one keeps its header and gets the new entries appended to its as array.
        String val = prefs.getString("flow", "");
        try {
            JSONObject root;
            if (!TextUtils.isEmpty(val)) {
                root = new JSONObject(val);
            } else {
                root = new JSONObject();
                root.put("lan", Locale.getDefault().getLanguage());
                root.put("os", Build.VERSION.SDK_INT);
                root.put("dev", DeviceUtil.getDeviceId(context));
                root.put("ft", startTime);
            }
            JSONArray as = null;
            if (root.has("as")) {
                as = root.optJSONArray("as");
                root.remove("as");
            }
            if (as == null) {
                as = new JSONArray();
            }
            synchronized (pendingEntries) {
                for (Entry e : pendingEntries) {
                    as.put(e.toJson());
                }
                // Clearing inside the same lock as the copy keeps entries added meanwhile from
                // being lost or written twice.
                pendingEntries.clear();
            }
            root.put("as", as);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("flow", root.toString());
            EditorUtil.apply(editor);
            // Schedules an extra upload 30 s later; the 112 handler removes queued duplicates
            // before rescheduling, so only one chain continues.
            if (immediate) {
                flushHandler.sendEmptyMessageDelayed(112, 30000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Parsing and submission share one try, so stored text that is not valid JSON is neither sent
     * nor cleared. clear removes every key in event_flow, not only flow.
     */
    static void sendSavedFlow() {
        if (prefs == null) {
            prefs = AppContext.context.getSharedPreferences("event_flow", AppContext.context.MODE_PRIVATE);
        }
        String val = prefs.getString("flow", "");
        if (!TextUtils.isEmpty(val)) {
            JobRequest request = new JobRequest();
            try {
                JSONObject body = new JSONObject(val);
                request.action = 0;
                request.mode = 1;
                request.uri = "/v3/action";
                request.body = body.toString();
                HttpJobQueue.getInstance().submit(request);
                SharedPreferences.Editor editor = prefs.edit();
                EditorUtil.apply(editor.clear());

            } catch (Exception e) {

            }

        }

    }

    static class Entry {

        private int deleteFlag;
        String action;
        long duration;
        String memo;    //备注
        long time;
        private boolean hasTime;

        public Entry(String action, long duration, String memo, boolean hasTime) {
            this.action = action;
            this.duration = duration;
            this.memo = memo;
            this.hasTime = hasTime;
            time = System.currentTimeMillis();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("a", action);
                obj.put("dt", duration);
                // A null memo leaves m out, since org.json put with a null value removes the key.
                obj.put("m", memo);
                if (hasTime) {
                    obj.put("t", time);
                }
                if (deleteFlag != 0) {
                    obj.put("del", deleteFlag);
                }
            } catch (JSONException e) {

            }
            return obj;
        }

    }

    // 111: flush pending entries every 15s; 112: upload the saved flow every 30s
    private static class FlushHandler extends EventListener {
        @Override
        public void handleMessage(EventMessage message) {
            // Each branch cancels queued copies of its own message before posting the next, so
            // extra copies sent elsewhere collapse into one 15 s or 30 s cycle.
            if (message.what == 111) {
                if (pendingEntries.size() > 0) {
                    flushEntries(AppContext.context, false);
                }
                removeMessages(111);
                sendEmptyMessageDelayed(111, 15000L);
            } else if (message.what == 112) {
                removeMessages(112);
                sendSavedFlow();
                sendEmptyMessageDelayed(112, 30000L);
            }
        }
    }

    /**
     * 记录用户行为
     */
    public static void recordUserEvent(Context context, String eventName,
                                       String jsonBody, boolean immediate) {
        // userId is null when nobody is logged in; sendRunLog then marks the request as missing a
        // user id.
        LoginUser currentUser = UserSession.getInstance().getCurrentUser();

        sendRunLog(context, eventName, jsonBody, currentUser != null ? currentUser.userId : null, immediate);
    }

    /**
     * 向服务器发送运行信息数据
     */
    private static void sendRunLog(Context context, String path, String jsonBody,
                                   String userId, boolean immediate) {
        // Sends one request per call to /user/runLog/json, mode 0 when immediate and 1 otherwise;
        // failures while building it are only logged.
        boolean missingUserId = false;
        JobRequest request = new JobRequest();

        JSONObject body = new JSONObject();
        try {
            body.put("action", path);
            if (!TextUtils.isEmpty(userId)) {
                body.put("userId", userId);
            } else {
                missingUserId = true;
            }
            body.put("imei", DeviceUtil.getDeviceId(context));
            body.put("time", System.currentTimeMillis());
            body.put("versionCode", AppUtils.getVersionCode(context));
            body.put("channel", AppUtils.getChannel(context));
            if (jsonBody != null) {
                body.put("memo", jsonBody);
            }
            request.body = body.toString();
            request.action = 0;
            request.uri = "/user/runLog/json";
            if (immediate) {
                request.mode = 0;
            } else {
                request.mode = 1;
            }
            request.setMissingUserId(missingUserId);
            HttpJobQueue.getInstance().submit(request);
        } catch (Exception e) {
            Logger.logErrorWithException("EventFlowManager", "sendAppRunInfoToServerLock: ", e);
        }
    }

}
