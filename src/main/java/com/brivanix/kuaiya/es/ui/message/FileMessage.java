/*
 * Maps a file message between typed fields and the z_msg_ attributes of an SDK EMMessage. The
 * no-arg constructor wraps a new outgoing TXT message, and the EMMessage constructor reads the
 * fields back from attributes with defaults, parsing numbers from decimal strings. toEMMessage
 * adds a "[文件]" text body, sets z_msg_type to 1 when unset so MessageUtils.isFileMessage
 * recognises it, and writes the fields back. Queue ids default to -1, the value MessageSender
 * treats as not yet queued.
 */
package com.brivanix.kuaiya.es.ui.message;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class FileMessage {
    public EMMessage message;

    public String name;
    public String sendPath;
    public String recvPath;
    public String url;
    public String thumbUrl;
    public String thumbPath;
    public int fileType;
    public long size = 0;
    public long length = 0;

    public long upId = -1;
    public long downId = -1;
    public boolean upMb = false;

    public FileMessage() {
        message = EMMessage.createSendMessage(EMMessage.Type.TXT);
    }

    public FileMessage(EMMessage message) {
        this.message = message;
        name = message.getStringAttribute("z_msg_name", null);
        sendPath = message.getStringAttribute("z_msg_s_path", null);
        recvPath = message.getStringAttribute("z_msg_r_path", null);
        url = message.getStringAttribute("z_msg_url", null);
        thumbUrl = message.getStringAttribute("z_msg_t_url", null);
        thumbPath = message.getStringAttribute("z_msg_t_path", null);
        fileType = message.getIntAttribute("z_msg_f_type", 0);
        // These two parses have no guard, so a non-numeric stored value throws out of the
        // constructor, while the id parses below keep -1 on failure.
        size = Long.parseLong(message.getStringAttribute("z_msg_size", "0"));
        length = Long.parseLong(message.getStringAttribute("z_msg_length", "0"));

        try {
            upId = Long.parseLong(message.getStringAttribute("z_msg_up_id", "-1"));
        } catch (Exception e) {
        }

        try {
            downId = Long.parseLong(message.getStringAttribute("z_msg_down_id", "-1"));
        } catch (Exception e) {
        }

        upMb = message.getBooleanAttribute("z_msg_up_mb", false);
    }

    // only sets the type when none has been set yet
    private void setType(int type) {
        // An existing non-zero type is kept; only 0, meaning unset, is replaced.
        int oldType = message.getIntAttribute("z_msg_type", 0);
        if (oldType == 0) {
            message.setAttribute("z_msg_type", type);
        }
    }

    public EMMessage toEMMessage() {
        TextMessageBody body = new TextMessageBody("[文件]");
        message.addBody(body);

        setType(1);
        message.setAttribute("z_msg_f_type", fileType);
        setAttributeIfNotNull("z_msg_name", name);
        setAttributeIfNotNull("z_msg_s_path", sendPath);
        setAttributeIfNotNull("z_msg_r_path", recvPath);
        setAttributeIfNotNull("z_msg_url", url);
        setAttributeIfNotNull("z_msg_t_path", thumbPath);
        setAttributeIfNotNull("z_msg_t_url", thumbUrl);
        // String.valueOf never yields null here, so these are always written; a new message writes
        // "-1" to z_msg_up_id, which uploadFile reads as not yet queued.
        setAttributeIfNotNull("z_msg_size", String.valueOf(size));
        setAttributeIfNotNull("z_msg_length", String.valueOf(length));
        setAttributeIfNotNull("z_msg_up_id", String.valueOf(upId));
        setAttributeIfNotNull("z_msg_down_id", String.valueOf(downId));

        // Written as a boolean, the form that getBooleanAttribute reads back.
        message.setAttribute("z_msg_up_mb", upMb);

        return message;
    }

    public void setAttributeIfNotNull(String key, String value) {
        if (value != null)
            message.setAttribute(key, value);
    }
}
