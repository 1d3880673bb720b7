/*
 * Keeps one sorted list, loaded lazily from the table, and an index, start, that marks the first
 * message the UI currently shows. Every read and write goes through messages(), so the table is
 * queried once per conversation until clear() replaces the list. Read-state changes and deletions
 * are written back to the table at once, while insertMessage changes only memory.
 */
package com.brivanix.kuaiya.msg;

import android.text.TextUtils;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The messages exchanged with one party, oldest first, read from LocalMsgTable on first use. Only the
 * newest page is shown at first; loadMoreMsgFromDB opens older pages.
 */
public class Conversation extends EMConversation {
    /**
     * The size of the first visible window: a conversation of 50 messages starts with start = 30.
     */
    private static final int PAGE_SIZE = 20;

    private final String id;
    private List<EMMessage> messages;
    /**
     * Index of the oldest visible message. Everything before it is loaded but hidden until
     * loadMoreMsgFromDB moves start back.
     */
    private int start;

    public Conversation(String id, int type) {
        this.id = id;
    }

    public String conversationId() {
        return id;
    }

    protected synchronized List<EMMessage> messages() {
        if (messages == null) {
            // The list from the table is sorted in place and kept, so insertMessage and
            // removeMessage later edit this same list.
            messages = ConversationManager.getInstance().getTable().getMessages(id);
            Collections.sort(messages, new Comparator<EMMessage>() {
                @Override
                public int compare(EMMessage a, EMMessage b) {
                    // Oldest first by message time; Collections.sort is stable, so equal times
                    // keep their table order.
                    return a.getMsgTime() < b.getMsgTime() ? -1 : (a.getMsgTime() == b.getMsgTime() ? 0 : 1);
                }
            });
            // With PAGE_SIZE messages or fewer, start stays 0 and everything is visible.
            start = Math.max(0, messages.size() - PAGE_SIZE);
        }
        return messages;
    }

    @Override
    public synchronized List<EMMessage> getAllMessages() {
        List<EMMessage> all = messages();
        // A copy, so callers cannot change the stored list and do not see later inserts.
        return new ArrayList<EMMessage>(all.subList(start, all.size()));
    }

    public synchronized int getAllMsgCount() {
        return messages().size() - start;
    }

    /**
     * Counts across the whole list, hidden pages included, and only received messages.
     */
    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages()) {
            if (message.direct == EMMessage.Direct.RECEIVE && !message.isRead()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages()) {
            if (!message.isRead()) {
                message.setUnread(false);
                ConversationManager.getInstance().getTable().updateMessage(message);
            }
        }
    }

    /**
     * A message with the same id is replaced in place; otherwise it is appended at the end without
     * re-sorting. start is not moved, so new messages are visible at once.
     */
    public synchronized void insertMessage(EMMessage message) {
        List<EMMessage> all = messages();
        for (int i = 0; i < all.size(); i++) {
            if (TextUtils.equals(all.get(i).getMsgId(), message.getMsgId())) {
                all.set(i, message);
                return;
            }
        }
        all.add(message);
    }

    public synchronized void removeMessage(String msgId) {
        List<EMMessage> all = messages();
        for (int i = 0; i < all.size(); i++) {
            if (TextUtils.equals(all.get(i).getMsgId(), msgId)) {
                all.remove(i);
                // Keeps start on the same message when a hidden one before it is removed.
                if (i < start) {
                    start--;
                }
                break;
            }
        }
        // The table row is deleted even when the id is not in memory.
        ConversationManager.getInstance().getTable().deleteMessage(id, msgId);
    }

    public synchronized EMMessage getMessage(String msgId, boolean markRead) {
        for (EMMessage message : messages()) {
            if (TextUtils.equals(message.getMsgId(), msgId)) {
                if (markRead && !message.isRead()) {
                    message.setUnread(false);
                    ConversationManager.getInstance().getTable().updateMessage(message);
                }
                return message;
            }
        }
        return null;
    }

    /**
     * Opens the page of up to pageSize messages before beforeMsgId and returns it (empty at the start).
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String beforeMsgId, int pageSize) {
        List<EMMessage> all = messages();
        // Unknown id: the page ends at start. Known id: the page ends before that message but
        // never past start, so visible messages are not returned twice. For example, with start 30
        // and pageSize 20 the call returns indices 10..29 and sets start to 10; the next call
        // returns 0..9.
        int end = start;
        for (int i = 0; i < all.size(); i++) {
            if (TextUtils.equals(all.get(i).getMsgId(), beforeMsgId)) {
                end = Math.min(i, start);
                break;
            }
        }
        int from = Math.max(0, end - pageSize);
        start = from;
        return new ArrayList<EMMessage>(all.subList(from, end));
    }

    public synchronized EMMessage getLastMessage() {
        List<EMMessage> all = messages();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Used by ConversationManager.clearConversation. The empty list replaces the cache, so the
     * table is not read again for this conversation.
     */
    synchronized void clear() {
        messages = new ArrayList<EMMessage>();
        start = 0;
    }
}
