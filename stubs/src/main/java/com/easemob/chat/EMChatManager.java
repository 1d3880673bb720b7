// Stand-in for the chat SDK's manager, in the shape this app calls it. A small local implementation:
// messages are kept by msg.ConversationManager (stored in LocalMsgTable), sent through msg.DmMessageApi to
// the app's IM server, and received messages reach the app through ChatMessageManager's ordered broadcasts
// on the actions below.
package com.easemob.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.msg.DmMessageApi;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.NetworkUtil;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class EMChatManager {
    private static EMChatManager instance;

    public String username;

    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private final EMChatOptions options = new EMChatOptions();

    /**
     * Unlike the SDK's singleton, which keeps its own login state, each call here resets username
     * from the app's UserSession, so a missing user or an empty userId makes isLoggedIn false.
     */
    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        instance.username = user != null && !TextUtils.isEmpty(user.userId) ? user.userId : null;
        return instance;
    }

    public boolean isLoggedIn() {
        return username != null;
    }

    public String getCurrentUser() {
        return username;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public synchronized void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Connection state is not tracked here. Each call works it out from the login, the network and
     * a non-empty token in the immsg preferences, then tells every listener, with -1 as the
     * disconnect code.
     */
    public void notifyConnectionChanged() {
        String token = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE).getString("token", null);
        boolean connected = isLoggedIn() && NetworkUtil.isNetworkConnected() && !TextUtils.isEmpty(token);
        List<EMConnectionListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<EMConnectionListener>(connectionListeners);
        }
        for (EMConnectionListener listener : listeners) {
            if (connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected(-1);
            }
        }
    }

    public String getNewMessageBroadcastAction() {
        return "com.brivanix.kuaiya.im.NEW_MESSAGE";
    }

    public String getAckMessageBroadcastAction() {
        return "com.brivanix.kuaiya.im.ACK_MESSAGE";
    }

    public String getCmdMessageBroadcastAction() {
        return "com.brivanix.kuaiya.im.CMD_MESSAGE";
    }

    public String getOfflineMessageBroadcastAction() {
        return "com.brivanix.kuaiya.im.OFFLINE_MESSAGE";
    }

    public Conversation getConversation(String id) {
        return ConversationManager.getInstance().getConversation(id);
    }

    public List<Conversation> getAllConversations() {
        return ConversationManager.getInstance().getAllConversations();
    }

    public void deleteConversation(String id) {
        ConversationManager.getInstance().clearConversation(id, false);
    }

    public void deleteConversation(Conversation conversation) {
        deleteConversation(conversation.conversationId());
    }

    public void saveMessage(EMMessage message) {
        ConversationManager.getInstance().saveMessage(message);
    }

    public void updateMessageBody(EMMessage message) {
        ConversationManager.getInstance().saveMessage(message);
    }

    public void updateLocalMessage(EMMessage message) {
        ConversationManager.getInstance().saveMessage(message);
    }

    public void sendMessage(final EMMessage message, final EMResultCallback callback) {
        message.setFrom(username != null ? username : "");
        message.direct = EMMessage.Direct.SEND;
        message.status = EMMessage.Status.INPROGRESS;
        saveMessage(message);
        // With no user, the send fails locally: status FAIL is saved and the callback gets -1,
        // with no network call.
        if (!isLoggedIn()) {
            message.status = EMMessage.Status.FAIL;
            saveMessage(message);
            if (callback != null) {
                callback.onError(-1, "not logged in");
            }
            return;
        }
        DmMessageApi.sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public void getMessage(String conversationId, String msgId, EMResultCallback callback) {
        Conversation conversation = getConversation(conversationId);
        EMMessage message = conversation != null ? conversation.getMessage(msgId, false) : null;
        if (message == null) {
            // a forwarded message belongs to another conversation than the one it is sent to
            message = ConversationManager.getInstance().findMessage(msgId);
        }
        if (message != null) {
            callback.onSuccess(message);
        } else {
            callback.onError(-1, "no message " + msgId);
        }
    }

    public List<HCNotifyMessage> getLocalMessages(int type) {
        List<HCNotifyMessage> list = new ArrayList<HCNotifyMessage>();
        for (EMMessage message : TonghaoConversation.getInstance().getAllMessages()) {
            if (message.getIntAttribute("z_msg_type", -1) == type) {
                list.add(new HCNotifyMessage(type, message, null));
            }
        }
        return list;
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    /**
     * Runs on a background executor and signs out of the app's IM server rather than the SDK's;
     * callback.onSuccess gets null.
     */
    public void logout(final EMCallBack callback) {
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DmMessageApi.signOut();
                username = null;
                notifyConnectionChanged();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }
}
