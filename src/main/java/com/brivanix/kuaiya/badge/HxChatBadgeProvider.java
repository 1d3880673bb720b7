/*
 * Recounts unread chat messages on a background executor and publishes the three badge counts in
 * one setCounts call.
 */
package com.brivanix.kuaiya.badge;

import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.library.thread.ExecutorHolder;
import com.easemob.chat.TonghaoConversation;

/**
 * Counts the unread chat messages and hands them to BadgeManager: id 6 private messages, id 2
 * notifications ("notify"), id 10 both.
 */
public class HxChatBadgeProvider {

    public static void sendChatAction() {
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int privateCount = 0;
                for (Conversation conversation : ConversationManager.getInstance().getAllConversations()) {
                    if (!"notify".equals(conversation.conversationId())) {
                        privateCount += conversation.getUnreadMsgCount();
                    }
                }
                int notifyCount = TonghaoConversation.getInstance().getUnreadMsgCount();
                // Id 10 is the sum, so with 3 private and 4 notifications the call sets 6 to 3, 2
                // to 4 and 10 to 7.
                BadgeManager.getInstance().setCounts(6, privateCount, 2, notifyCount, 10, privateCount + notifyCount);
            }
        });
    }
}
