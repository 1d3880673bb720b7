package com.brivanix.kuaiya.es.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TonghaoConversation;

/**
 * Handles the server's command messages: likes (70) go to the like table; notices (11, 13 work
 * passed, 71, 72) are stored unread in the "notify" conversation with their sender in rUid.
 */
public class MessageNotifier {
    private final Context context;

    public MessageNotifier(Context context) {
        this.context = context;
    }

    public void handleCommand(String action, EMMessage message) {
        if ("upgrade".equals(action)) {
            UserApi.sendWelcomeMessage(message, context);
        }
    }

    public void dispatch(int type, EMMessage message) {
        if (type == 70) {
            ConversationManager.getInstance().getTable().saveLikeMessage(message);
            // a pushed like was first stored as it came (JPushCustomReceiver); it lives in the like table
            TonghaoConversation.getInstance().removeMessage(message.getMsgId());
        } else {
            if (!"notify".equals(message.getFrom())) {
                message.setAttribute("rUid", message.getFrom());
                message.setFrom("notify");
            }
            message.setAttribute("z_msg_type", type);
            message.setUnread(true);
            ConversationManager.getInstance().saveMessage(message);
            if (type == 13) {
                // the work passed review: MainActivity offers to share it, MyReviewFragment lists it
                Intent intent = new Intent("com.brivanix.groupshare.action.work.success");
                intent.putExtra("msg", message);
                intent.putExtra("resid", message.getStringAttribute("id"));
                intent.putExtra("name", message.getStringAttribute("n"));
                intent.putExtra("gif", message.getStringAttribute("g"));
                intent.putExtra("thumbUrl", message.getStringAttribute("tu"));
                intent.putExtra("url", message.getStringAttribute("u"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        HxChatBadgeProvider.sendChatAction();
    }
}
