/*
 * Declares the pair used by the message screen: a loader fetches a conversation's messages and
 * hands either the chat list or the notification list to a view, which also inherits
 * MessageListener.
 */
package com.brivanix.kuaiya.mvp.contract;

import com.brivanix.kuaiya.mvp.view.MessageListener;
import com.easemob.chat.HCNotifyMessage;
import com.easemob.chat.TonghaoConversation;

import java.util.List;

public interface  MessageContract
{
    interface MessageView extends MessageListener
    {
        void showNotifications(List<HCNotifyMessage> notifyMessageList);
        void showMessages(List<HCNotifyMessage> notifyMessageList);
    }

    interface MessageLoader {
        void loadMessages(TonghaoConversation notifyConv, int position);
    }
}
