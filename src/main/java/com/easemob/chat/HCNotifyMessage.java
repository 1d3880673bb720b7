package com.easemob.chat;

/**
 * One row of the "notify" conversation: a notice message of type z_msg_type, or (type 70) the likes
 * of one resource grouped in likeMsg.
 */
public class HCNotifyMessage {
    public int type;
    public EMMessage message;
    public LocalLikeMsg likeMsg;

    public HCNotifyMessage(int type, EMMessage message, LocalLikeMsg likeMsg) {
        this.type = type;
        this.message = message;
        this.likeMsg = likeMsg;
    }
}
