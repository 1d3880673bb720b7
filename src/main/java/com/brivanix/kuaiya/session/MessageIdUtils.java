package com.brivanix.kuaiya.session;

import com.easemob.chat.EMMessage;

public class MessageIdUtils {
	public static String getConversationId(final EMMessage msg) {
		// The "G_" prefix keeps group ids apart from single-chat ids; single chats are keyed by
		// the other party.
		return msg.getChatType() == EMMessage.ChatType.GroupChat ? ("G_" + msg.getTo())
				: (msg.direct == EMMessage.Direct.RECEIVE ? msg.getFrom() : msg.getTo());
	}

	public static long getLongAttribute(EMMessage msg, String key, long defaultValue) {
		try {
			// The attribute is stored as a string. For example "42" gives 42; a missing or
			// unparsable value gives the default.
			defaultValue = Long.parseLong(msg.getStringAttribute(key, String.valueOf(defaultValue)));
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static long getDownloadId(EMMessage msg) {
		return getLongAttribute(msg, "z_msg_down_id", -1);
	}

	public static long getUploadId(EMMessage msg) {
		return getLongAttribute(msg, "z_msg_up_id", -1);
	}
}
