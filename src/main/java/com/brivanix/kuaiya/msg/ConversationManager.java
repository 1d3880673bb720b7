/*
 * A lazily created singleton that mirrors the table's conversations in an insertion-ordered map,
 * filled from the table's conversation ids on first access. Saving writes the table first and then
 * updates the in-memory conversation, creating it if needed; routeMessage is the entry point for
 * received messages. The public methods other than getTable and routeMessage lock the manager, and
 * conversations lock themselves, so locks nest as manager, then conversation.
 */
package com.brivanix.kuaiya.msg;

import android.text.TextUtils;

import com.brivanix.library.context.AppContext;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TonghaoConversation;
import com.easemob.chat.internal.LocalMsgTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message store: every conversation of the current user, kept in memory over LocalMsgTable. A
 * message belongs to the conversation of the other party ("notify" is the TonghaoConversation).
 */
public class ConversationManager {
    private static ConversationManager instance;

    /**
     * One table for the process, opened on the application context.
     */
    private final LocalMsgTable table = new LocalMsgTable(AppContext.getContext());
    private Map<String, Conversation> conversations;

    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    public LocalMsgTable getTable() {
        return table;
    }

    /**
     * Ids loaded from the table keep the table's order; conversations created later are appended
     * at the end.
     */
    private synchronized Map<String, Conversation> conversations() {
        if (conversations == null) {
            conversations = new LinkedHashMap<String, Conversation>();
            for (String id : table.getConversationIds()) {
                obtain(id);
            }
        }
        return conversations;
    }

    private synchronized Conversation obtain(String id) {
        // Reads the map field directly, so callers must have filled it through conversations()
        // first.
        Conversation conversation = conversations.get(id);
        if (conversation == null) {
            // The "notify" id always maps to the TonghaoConversation singleton, so all notices
            // share one object.
            conversation = "notify".equals(id) ? TonghaoConversation.getInstance()
                    : new Conversation(id, EMConversation.EMConversationType.Chat.ordinal());
            conversations.put(id, conversation);
        }
        return conversation;
    }

    private static String conversationIdOf(EMMessage message) {
        // Group messages and messages sent by the current user belong to the recipient's id;
        // received one-to-one messages belong to the sender. For example, "a" to "me" files under
        // "a", and "me" to "a" also files under "a".
        if (message.getChatType() == EMMessage.ChatType.GroupChat
                || TextUtils.equals(message.getFrom(), EMChatManager.getInstance().username)) {
            return message.getTo();
        }
        return message.getFrom();
    }

    public synchronized Conversation getConversation(String id) {
        // "notify" is answered without loading the map.
        return "notify".equals(id) ? TonghaoConversation.getInstance() : conversations().get(id);
    }

    public synchronized List<Conversation> getAllConversations() {
        return new ArrayList<Conversation>(conversations().values());
    }

    public synchronized void saveMessage(EMMessage message) {
        table.saveMessage(message);
        // Ensures the map is loaded before obtain reads it.
        conversations();
        obtain(conversationIdOf(message)).insertMessage(message);
    }

    /**
     * Stores a received message, unread, in the conversation of its sender (of its group). Command
     * messages are no chat lines: ChatMessageManager's receivers store what they carry.
     */
    public void routeMessage(EMMessage message) {
        // Returns before anything is stored, so command messages never reach the table through
        // this path.
        if (message.getType() == EMMessage.Type.CMD) {
            return;
        }
        message.setUnread(true);
        saveMessage(message);
    }

    /**
     * Deletes the messages of a conversation; keepEntry leaves it, empty, in the list.
     */
    public synchronized void clearConversation(String id, boolean keepEntry) {
        Conversation conversation = getConversation(id);
        if (conversation != null) {
            conversation.clear();
            if (!keepEntry) {
                // Without keepEntry the id leaves the map, so the conversation drops out of
                // getAllConversations.
                conversations().remove(id);
            }
        }
        // Table rows are deleted even when no conversation was in memory.
        table.deleteMessages(id);
    }

    public synchronized EMMessage findMessage(String msgId) {
        // Searches in map order, returns the first match and leaves its read state unchanged.
        for (Conversation conversation : conversations().values()) {
            EMMessage message = conversation.getMessage(msgId, false);
            if (message != null) {
                return message;
            }
        }
        return null;
    }
}
