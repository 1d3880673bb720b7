// Stand-in for the chat SDK's message: type, parties, id, time, state, one body and typed attributes.
// toString() is the JSON that EMMessage(JSONObject) reads back (LocalMsgTable stores it); it also travels
// in Intents as a Parcelable.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EMMessage implements Parcelable {

    public enum Type {TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD}

    public enum ChatType {Chat, GroupChat, ChatRoom}

    public enum Direct {SEND, RECEIVE}

    public enum Status {SUCCESS, FAIL, INPROGRESS, CREATE}

    private static final AtomicInteger SEQ = new AtomicInteger();

    public Direct direct = Direct.SEND;
    public Status status = Status.CREATE;
    public boolean isAcked;
    public int progress;

    private Type type = Type.TXT;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private String msgId;
    private long msgTime;
    private boolean unread;
    private MessageBody body;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private EMMessage(Type type) {
        this.type = type;
    }

    /**
     * Reads the JSON that toString writes. A body with an action key becomes a CmdMessageBody and
     * any other body becomes a TextMessageBody. An enum name that does not match makes valueOf
     * throw IllegalArgumentException.
     */
    public EMMessage(JSONObject json) {
        type = Type.valueOf(json.optString("type", Type.TXT.name()));
        chatType = ChatType.valueOf(json.optString("chatType", ChatType.Chat.name()));
        direct = Direct.valueOf(json.optString("direct", Direct.SEND.name()));
        status = Status.valueOf(json.optString("status", Status.CREATE.name()));
        from = json.isNull("from") ? null : json.optString("from");
        to = json.isNull("to") ? null : json.optString("to");
        msgId = json.isNull("msgId") ? null : json.optString("msgId");
        msgTime = json.optLong("msgTime");
        unread = json.optBoolean("unread");
        isAcked = json.optBoolean("acked");
        progress = json.optInt("progress");
        JSONObject b = json.optJSONObject("body");
        if (b != null) {
            if (b.has("action")) {
                CmdMessageBody cmd = new CmdMessageBody(b.optString("action"));
                JSONObject params = b.optJSONObject("params");
                if (params != null) {
                    for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                        String k = it.next();
                        cmd.params.put(k, params.optString(k));
                    }
                }
                body = cmd;
            } else {
                body = new TextMessageBody(b.optString("txt"));
            }
        }
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) {
            for (Iterator<String> it = ext.keys(); it.hasNext(); ) {
                String k = it.next();
                attributes.put(k, ext.opt(k));
            }
        }
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.direct = Direct.SEND;
        message.from = EMChatManager.getInstance().username;
        message.msgTime = System.currentTimeMillis();
        message.msgId = message.msgTime + "" + SEQ.incrementAndGet();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.direct = Direct.RECEIVE;
        message.unread = true;
        message.to = EMChatManager.getInstance().username;
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public boolean isRead() {
        return !unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, JSONArray value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key) {
        return getStringAttribute(key, null);
    }

    public String getStringAttribute(String key, String def) {
        Object value = attributes.get(key);
        return value == null || value == JSONObject.NULL ? def : String.valueOf(value);
    }

    public int getIntAttribute(String key, int def) {
        Object value = attributes.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBooleanAttribute(String key, boolean def) {
        Object value = attributes.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = (String) value;
            return "true".equalsIgnoreCase(s) || (!"false".equalsIgnoreCase(s) && def);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return def;
    }

    public Map<String, Object> ext() {
        return attributes;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("chatType", chatType.name());
            json.put("direct", direct.name());
            json.put("status", status.name());
            json.put("from", from);
            json.put("to", to);
            json.put("msgId", msgId);
            json.put("msgTime", msgTime);
            json.put("unread", unread);
            json.put("acked", isAcked);
            json.put("progress", progress);
            // Only command and text bodies are written. Any other body is dropped, so it is lost
            // after a round trip through LocalMsgTable or a Parcel.
            if (body instanceof CmdMessageBody) {
                CmdMessageBody cmd = (CmdMessageBody) body;
                json.put("body", new JSONObject().put("action", cmd.action).put("params", new JSONObject(cmd.params)));
            } else if (body instanceof TextMessageBody) {
                json.put("body", new JSONObject().put("txt", ((TextMessageBody) body).getMessage()));
            }
            JSONObject ext = new JSONObject();
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                ext.put(e.getKey(), e.getValue());
            }
            json.put("ext", ext);
        } catch (JSONException e) {
            // keys are never null, values are JSON types
        }
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike the SDK's parcel layout, the whole message travels as the single JSON string from
        // toString.
        dest.writeString(toString());
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            // A string that is not valid JSON gives a blank TXT message with no id rather than an
            // exception.
            try {
                return new EMMessage(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return new EMMessage(Type.TXT);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
