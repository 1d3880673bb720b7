/*
 * Singleton conversation with id "notify" that merges two stores into one list: the messages held
 * by the base Conversation and the like rows of the ConversationManager's table. getAllMessages
 * with a callback wraps both kinds as HCNotifyMessage entries, sorts them by time and hands them
 * to the callback before returning. The clear method empties both stores, and resetting the unread
 * count also sends a badge update.
 */
package com.easemob.chat;

import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.msg.ConversationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "notify" conversation: notices stored from the server's command messages (sender kept in rUid)
 * and the likes of LocalMsgTable's like table.
 */
public class TonghaoConversation extends Conversation {
    private static TonghaoConversation instance;

    private TonghaoConversation() {
        super("notify", EMConversation.EMConversationType.Chat.ordinal());
    }

    public static synchronized TonghaoConversation getInstance() {
        if (instance == null) {
            instance = new TonghaoConversation();
        }
        return instance;
    }

    @Override
    public synchronized List<EMMessage> getAllMessages() {
        // Returns a copy so callers can iterate while the conversation changes.
        return new ArrayList<EMMessage>(messages());
    }

    /**
     * Every notice (type = its z_msg_type) and one type-70 entry per like row, oldest first.
     */
    public void getAllMessages(EMResultCallback callback) {
        List<HCNotifyMessage> list = new ArrayList<HCNotifyMessage>();
        for (EMMessage message : getAllMessages()) {
            // A notice without z_msg_type gets type -1.
            list.add(new HCNotifyMessage(message.getIntAttribute("z_msg_type", -1), message, null));
        }
        for (LocalLikeMsg like : ConversationManager.getInstance().getTable().getLikeMessages()) {
            // Rows without messages are skipped because each entry needs one message; the first
            // message stands for the row.
            if (!like.msgList.isEmpty()) {
                list.add(new HCNotifyMessage(70, like.msgList.get(0), like));
            }
        }
        Collections.sort(list, new Comparator<HCNotifyMessage>() {
            @Override
            public int compare(HCNotifyMessage a, HCNotifyMessage b) {
                // Like entries sort by the row's time and notices by their message time; equal
                // times keep insertion order because Collections.sort is stable.
                long ta = a.likeMsg != null ? a.likeMsg.time : a.message.getMsgTime();
                long tb = b.likeMsg != null ? b.likeMsg.time : b.message.getMsgTime();
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        callback.onSuccess(list);
    }

    public void resetLikeMessageRead() {
        ConversationManager.getInstance().getTable().resetLikeMsgRead();
    }

    public void resetUnreadMsgCount() {
        markAllMessagesAsRead();
        HxChatBadgeProvider.sendChatAction();
    }

    public void clearAllMessages() {
        ConversationManager.getInstance().clearConversation("notify", true);
        ConversationManager.getInstance().getTable().deleteLikeMessage();
    }
}
