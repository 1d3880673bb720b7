package com.easemob.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The likes of one resource, one row of LocalMsgTable's like table. msgList holds the like messages,
 * stored as a JSON array of message JSON strings.
 */
public class LocalLikeMsg {
    public long time;
    public int resId;
    public int status;
    public List<EMMessage> msgList = new ArrayList<EMMessage>();

    public void setMsgList(JSONArray array) throws JSONException {
        msgList = new ArrayList<EMMessage>();
        for (int i = 0; i < array.length(); i++) {
            msgList.add(new EMMessage(new JSONObject(array.getString(i))));
        }
    }

    public JSONArray msgListToJson() {
        JSONArray array = new JSONArray();
        for (EMMessage message : msgList) {
            array.put(message.toString());
        }
        return array;
    }

    /**
     * Distinct likers, newest first: the real sender (rUid) or else the sender of each message.
     */
    private List<String> likers() {
        List<String> users = new ArrayList<String>();
        for (int i = msgList.size() - 1; i >= 0; i--) {
            EMMessage message = msgList.get(i);
            String user = message.getStringAttribute("rUid", message.getFrom());
            if (user != null && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    public int getUserCount() {
        return likers().size();
    }

    /**
     * The names shown in a like row: at most the three newest likers.
     */
    public List<String> getDisplayUser() {
        List<String> users = likers();
        return users.size() > 3 ? users.subList(0, 3) : users;
    }
}
