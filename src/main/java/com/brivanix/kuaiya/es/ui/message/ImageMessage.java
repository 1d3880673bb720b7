/*
 * Adds an orientation and an aspect ratio, stored in z_msg_oritn and z_msg_ratio, to the file
 * message mapping. Reading falls back to a ratio of 1.0 when the string is missing or unparsable.
 * Writing first lets FileMessage store its fields and "[文件]" body, then adds a "[图片]" body and
 * sets z_msg_type to 1 even when a type exists.
 */
package com.brivanix.kuaiya.es.ui.message;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class ImageMessage extends FileMessage{

    public int orientation;
    public Double ratio=1.0;

    public ImageMessage() {
        super();
    }

    public ImageMessage(EMMessage message) {
        super(message);
        orientation = message.getIntAttribute("z_msg_oritn", 0);
        try {
            // The default "1" makes a missing attribute parse to 1.0, and the catch covers
            // malformed strings.
            ratio = Double.parseDouble(message.getStringAttribute("z_msg_ratio","1"));
        }catch (Exception e){
            ratio = 1.0;
        }
    }

    @Override
    public EMMessage toEMMessage() {
        EMMessage msg = super.toEMMessage();
        TextMessageBody body = new TextMessageBody("[图片]");
        msg.addBody(body);
        msg.setAttribute("z_msg_type", 1);
        msg.setAttribute("z_msg_oritn", orientation);
        setAttributeIfNotNull("z_msg_ratio",String.valueOf(ratio));
        return msg;
    }

}
