// Stand-in for the chat SDK's conversation base class; the app's msg.Conversation holds the messages.
package com.easemob.chat;

import java.util.List;

public abstract class EMConversation {
    public enum EMConversationType {Chat, GroupChat, ChatRoom}

    public abstract List<EMMessage> getAllMessages();
}
