/*
 * Turns push broadcasts into chat messages. onReceive pulls the message body, id and title from
 * the push extras. handleMessage parses the JSON, builds a command message when the title is empty
 * or a text message otherwise, copies "ext" attributes and clamps the timestamp. It then saves the
 * message through ConversationManager and broadcasts it through ChatMessageManager as a command or
 * a new message, using the same title test. Pushes with a nonzero "err" are dropped, and so are
 * those whose JSON fails to parse.
 */
package com.brivanix.kuaiya.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivanix.kuaiya.msg.DmMessageApi;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushCustomReceiver extends BroadcastReceiver {
    /**
     * Both the message and the notification action are handled identically; any other action is
     * only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.i("du", "action==" + intent.getAction() + "==extras==" + (bundle != null ? bundle.getString("cn.jpush.android.EXTRA") : null));
        if (TextUtils.equals("cn.jpush.android.intent.MESSAGE_RECEIVED", intent.getAction())) {
            String jpushMsg = bundle.getString("cn.jpush.android.MESSAGE");
            String msgId = bundle.getString("cn.jpush.android.MSG_ID");
            String title = bundle.getString("cn.jpush.android.TITLE");
            handleMessage(jpushMsg, msgId, title);
        } else if (TextUtils.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED", intent.getAction())) {
            String jpushMsg = bundle.getString("cn.jpush.android.MESSAGE");
            String msgId = bundle.getString("cn.jpush.android.MSG_ID");
            String title = bundle.getString("cn.jpush.android.TITLE");
            handleMessage(jpushMsg, msgId, title);
        }
    }

    private void handleMessage(String jpushMsg, String msgId, String title) {
        EMMessage message;
        try {
            JSONObject pushMsg = new JSONObject(jpushMsg);
            // optInt returns 0 when "err" is absent, so such pushes are processed as successes.
            int errCode = pushMsg.optInt("err");
            if (errCode == 0) {
                // getJSONObject throws when "msg" is missing; the catch below then drops the push
                // without saving anything.
                JSONObject msgData = pushMsg.getJSONObject("msg");
                // An empty or null title selects a command message, and the same test later picks
                // which broadcast is sent.
                if (TextUtils.isEmpty(title)) {
                    message = buildCmdMessage(msgData);
                } else {
                    message = buildTextMessage(msgData, title);
                }
                if (pushMsg.has("ext")) {
                    JSONObject extObj = pushMsg.getJSONObject("ext");
                    // Only String, Integer, Boolean, JSONObject and JSONArray values are copied; a
                    // value such as 1.5 (Double) or a number beyond int range (Long) is logged and
                    // skipped.
                    Iterator<String> keys = extObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = extObj.get(key);
                        if(value instanceof String)
                            message.setAttribute(key, (String)value);
                        else if(value instanceof Integer)
                            message.setAttribute(key, ((Integer)value).intValue());
                        else if(value instanceof  Boolean)
                            message.setAttribute(key, ((Boolean)value).booleanValue());
                        else if(value instanceof JSONObject)
                            message.setAttribute(key, (JSONObject)value);
                        else if(value instanceof JSONArray)
                            message.setAttribute(key, (JSONArray) value);
                        else
                            Logger.logDebug("msg", "unknow additonal msg attr:" + value.getClass().getName());
                    }

                }
                // Every pushed message gets the fixed sender "notify" and keeps the push's own
                // message id.
                message.setFrom("notify");
                message.setMsgId(msgId);

                // The timestamp is replaced by the current time when it is below the fixed lower
                // bound or in the future; a missing "tm" reads as 0 and so becomes now, and tm =
                // now + 5000 also becomes now.
                long ts = msgData.optLong("tm");

                long currentTs = System.currentTimeMillis();

                long maxMsgTime;
                try {
                    maxMsgTime = Long.parseLong("1518084248706");
                } catch (Exception e) {
                    maxMsgTime = 1489479011406L;
                }

                if (ts < maxMsgTime || ts > currentTs)
                    ts = currentTs;
                message.setMsgTime(ts);

                // The message is stored before listeners are told, and it is broadcast as a
                // one-element list.
                ConversationManager.getInstance().saveMessage(message);
                List<EMMessage> msgs = new ArrayList<>();
                msgs.add(message);
                if (TextUtils.isEmpty(title)) {
                    ChatMessageManager.getInstance(AppContext.context).broadcastCmdMessages(msgs);
                } else {
                    ChatMessageManager.getInstance(AppContext.context).broadcastNewMessages(msgs);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command action is empty and every field of "msg" becomes a command parameter via
     * jsonToMap.
     */
    private EMMessage buildCmdMessage(JSONObject msg) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        Map ext = DmMessageApi.jsonToMap(msg);
        CmdMessageBody cmdBody = new CmdMessageBody("", new HashMap<String, String>(ext));
        message.addBody(cmdBody);
        return message;
    }

    /**
     * The push title is the text body, and "z_msg_type" is copied across as an attribute, empty
     * when absent because optString defaults to "".
     */
    private EMMessage buildTextMessage(JSONObject msg, String title) {
        String msgType = msg.optString("z_msg_type");
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        TextMessageBody txtBody = new TextMessageBody(title);
        message.addBody(txtBody);
        message.setAttribute("z_msg_type", msgType);
        return message;
    }
}
