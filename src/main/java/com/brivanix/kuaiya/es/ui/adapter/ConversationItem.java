/*
 * Holds a Conversation together with a cached unread count, last-activity time and draft text;
 * getUnreadCount reads from the conversation itself, not cachedUnread.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import com.brivanix.kuaiya.msg.Conversation;

public class ConversationItem {
	public int cachedUnread = 0;
    public Conversation message;
    public long lastTime;
    public String draft;

    public ConversationItem(Conversation message) {
        this.message = message;
    }
    
    public ConversationItem() {
    }

    public int getUnreadCount() {
        // A missing conversation reads as zero unread.
        return message != null ? message.getUnreadMsgCount() : 0;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

}
