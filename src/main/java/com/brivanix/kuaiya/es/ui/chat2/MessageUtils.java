/*
 * Static helpers for chat screens: network and storage checks, a short text digest of a message
 * for lists and notifications, the intent a message notification opens, and readable text for
 * group-change system messages. Custom message kinds are read from the z_msg_type attribute, where
 * 1 marks a file or image message carried in a text body. isActivityForeground returns true only
 * when MyApplication.appTag equals the activity's fully qualified class name.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.ui.activity.HcStartupActivity;
import com.brivanix.library.context.AppContext;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 *	消息相关工具类
 *
 */
public class MessageUtils {

	/*
	 * 判断当前网络是否可用
	 * 
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns false for a null context or when there is no active network; otherwise it
		// returns NetworkInfo.isAvailable().
		if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
	}
	
	public static boolean isSdCardMounted(){
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	public static String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		// Only IMAGE and TXT are handled; any other type prints to stderr and returns "". A TXT
		// message with z_msg_type 1 is summarised as the picture label instead of its body text.
		switch (message.getType()) {
		case IMAGE:
		    digest = getLocalizedString(context, R.string.picture);
			break;
		case TXT:
			if(message.getIntAttribute("z_msg_type", 0) == 1){
				digest = getLocalizedString(context, R.string.picture);
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			}
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
	
	static String getLocalizedString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	
	public static String getCurrentUsername(Context context) {
		// Comes from MyApplication.appTag (empty when null), not from the context argument.
		return MyApplication.appTag == null ? "" : MyApplication.appTag;
	}
	
	/**
	 * 判断activity是否在最前端显示 true 在前端显示 false 在后台
	 */
	public static boolean isActivityForeground(Activity activity) {
		String name = getCurrentUsername(activity);
		return name.equals(activity.getClass().getName());
	}

	public static Intent buildNotificationIntent(Context context, EMMessage message) {
		int type = getCustomType(message);
		Intent notifyIntent;
		notifyIntent = new Intent(context, HcStartupActivity.class);
		// The flags let it start from a non-activity context such as a notification, and clear any
		// activities above an existing startup activity.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifyIntent.putExtra("msg_notify", true);
		// The message type is passed as its enum ordinal, so the receiver must map it back with
		// the same enum order.
		notifyIntent.putExtra("msg_type", message.getType().ordinal());
		notifyIntent.putExtra("msg_custom_type", type);
		notifyIntent.putExtra("msg_from", message.getFrom());
		// Single chats pass the sender as userId with chatType 1; any other chat type passes the
		// recipient as groupId with chatType 2.
		if (message.getChatType() == EMMessage.ChatType.Chat) {
			notifyIntent.putExtra("userId", message.getFrom());
			notifyIntent.putExtra("chatType", 1);
		} else {
			notifyIntent.putExtra("groupId", message.getTo());
			notifyIntent.putExtra("chatType", 2);
		}

		return notifyIntent;
	}

	public static Intent buildPlaceholderIntent(Context context, EMMessage message) {
		Intent notifyIntent = null;
		return notifyIntent;
	}

	public static boolean isFileMessage(EMMessage message){
		return message.getIntAttribute("z_msg_type", 0) == 1;
	}

	public static int getCustomType(EMMessage message) {
		return message.getIntAttribute("z_msg_type", 0);
	}

	public static boolean hasNoSession(Context context) {
		// True when MyApplication's started count is zero.
		return MyApplication.getStartedCount() == 0;
	}
	
	/**
	 * The body text is returned unchanged unless both it and the "uids" attribute are non-empty.
	 */
	public static String getGroupChangeText(EMMessage message, boolean isNotification){
		String reason_message = ((TextMessageBody) message.getBody()).getMessage();
		String reason_uids = message.getStringAttribute("uids", "");
		String retv = reason_message;

		if(!TextUtils.isEmpty(reason_message) && !TextUtils.isEmpty(reason_uids)) {

			//parse uids
			String strUidNames = "";
			try {
				StringBuilder sb = new StringBuilder("");
				// uids is a JSON object from user id to display name. Names are joined with the
				// localized separator, and the current user's id is replaced by the you-string.
				// E.g. {"u1":"Alex","u2":"Sam"} with current user u2 gives Alex, the separator and
				// the you-string, in the object's iteration order, and the trailing separator is
				// then cut. A parse failure leaves the name list empty, but the template is still
				// filled.
				JSONObject json_users = new JSONObject(reason_uids);
				String curUserId = EMChatManager.getInstance().username;
				Iterator<String> iter = json_users.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					if (TextUtils.equals(curUserId, key))
						sb.append(AppContext.getContext().getString(R.string.group_change_replace_you));
					else
						sb.append(json_users.getString(key));
					sb.append(AppContext.getContext().getString(R.string.invite_group_separator));
				}
				strUidNames = sb.toString();

				if (strUidNames.endsWith(AppContext.getContext().getString(R.string.invite_group_separator)))
					strUidNames = strUidNames.substring(0, strUidNames.length()
							- AppContext.getContext().getString(R.string.invite_group_separator).length());
			} catch (Exception ex) {

			}

			// The "type" attribute picks the template: 0 exit, 1 invite, 2 blacklist, 3 removal, 4
			// rename; any other value keeps the body text. The actor is the you-string for sent
			// messages; for received ones it is the "from" attribute plus a space in
			// notifications, else the me-string.
			int changeId = message.getIntAttribute("type", -1);
			String strReplaceName = AppContext.getContext().getString(R.string.group_change_replace_you);
			if(message.direct == EMMessage.Direct.RECEIVE)
				strReplaceName = isNotification ? (message.getStringAttribute("from", "") + " ")
					: AppContext.getContext().getString(R.string.group_change_replace_me);

			if(changeId == 0)
				retv = String.format(AppContext.getContext().getString(R.string.easemod_dev_who_exit_group), strReplaceName);
			else if(changeId == 1) {
				retv = String.format(AppContext.getContext().getString(R.string.easemod_dev_who_invite_to_group), strReplaceName, strUidNames);
				// For the en-US locale, when the actor is the me-string, "invites" becomes
				// "invite" so the verb agrees with that subject.
				if (strReplaceName.equals(AppContext.getContext().getString(R.string.group_change_replace_me)) && Locale.getDefault().equals(Locale.US))
					retv = retv.replace("invites","invite");
			}else if(changeId == 2)
				retv = String.format(AppContext.getContext().getString(R.string.easemod_dev_who_move_to_groupblack), strReplaceName, strUidNames);
			else if(changeId == 3)
				retv = String.format(AppContext.getContext().getString(R.string.easemod_dev_who_remove_from_group), strReplaceName, strUidNames);
			else if(changeId == 4){
				String new_name = message.getStringAttribute("name", "");
				String strMe = AppContext.getContext().getString(R.string.group_change_replace_me);
				// For a rename, notifications use the group-manager string as the actor and
				// in-chat text uses the me-string; the new name comes from the "name" attribute.
				String strChgGroupName = isNotification ? AppContext.getContext().getString(R.string.group_change_replace_group_manager) : strMe;
				retv = String.format(AppContext.getContext().getString(R.string.easemod_dev_who_change_group_name), new_name, strChgGroupName);
			}
		}
		return retv;
	}

}
