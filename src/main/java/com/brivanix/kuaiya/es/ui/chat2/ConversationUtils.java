/*
 * Returns the conversation list straight from EMChatManager.getAllConversations(), with no
 * filtering or conversion here.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import com.brivanix.kuaiya.msg.Conversation;
import com.easemob.chat.EMChatManager;

import java.util.List;

public class ConversationUtils {

	public static List<Conversation> getAllConversations() {
		return EMChatManager.getInstance().getAllConversations();
	}
}
