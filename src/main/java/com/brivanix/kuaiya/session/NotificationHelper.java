/*
 * Builds and cancels the app's chat message notifications. showMessageNotification gets the
 * sender's profile from ProfileManager, either from its cache or later through a callback.
 * showNotification then builds the title, summary and prompt, combines the user's sound and
 * vibration settings into a flag, and posts the notification through NotificationUtils under an id
 * derived from the chat id. Posted chat ids are kept in notifiedIds so cancelAll and
 * cancelNotification can cancel them with the same id. On some device makers the helper also
 * vibrates and plays a ringtone itself, throttled by lastNotifyTime.
 */
package com.brivanix.kuaiya.session;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.NotificationUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 通知帮助类，根据聊天消息，创建通知
 */
public class NotificationHelper {
	private static NotificationHelper instance = null;
	private NotificationManager notificationManager = null;

	/**
	 * Static and built on first use; the ringtone URI chosen then is reused for every later play.
	 */
	private static Ringtone ringtone = null;

	private ProfileManager profileManager;

	/**
	 * Extra per-chat counts added to the conversation's own unread count; getUnreadCount treats a
	 * missing key as 0.
	 */
	private HashMap<String, Integer> unreadCounts;
	/**
	 * Set once at class load by a case-insensitive check of Build.MANUFACTURER against two device
	 * makers.
	 */
	private static boolean needsSoundWorkaround = false;
	static {
		String brand = Build.MANUFACTURER;
		if (brand != null && (brand.toLowerCase().contains("xiaomi") || brand.toLowerCase().contains("samsung"))) {
			needsSoundWorkaround = true;
		}
	}

	/**
	 * Negative, so these ids stay apart from the per-chat ids, which showNotification makes
	 * non-negative.
	 */
	private static int ID_SUMMARY_CHAT = -5; // 汇总的 id
	private static int ID_SUMMARY_GROUP = -6; // 汇总的 id

	private Set<String> notifiedIds = new HashSet<String>();
	private HashMap<String, Set<String>> chatNotifyIds;
	private HashMap<String, Set<String>> groupNotifyIds;

	public synchronized static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}

	/**
	 * Uses AppContext rather than a caller's context, so the singleton needs no argument.
	 */
	private NotificationHelper() {
		if (notificationManager == null)
			notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		profileManager = new ProfileManager(null);
		unreadCounts = new HashMap<String, Integer>();

		chatNotifyIds = new HashMap<String, Set<String>>();
		groupNotifyIds = new HashMap<String, Set<String>>();
	}

	private int getUnreadCount(String key) {
		Integer count = unreadCounts.get(key);
		return count == null ? 0 : count;
	}

	/**
	 * A cached profile is shown at once. When there is none and the sender is "admin" or "notify",
	 * a fixed placeholder profile is used, and the callback skips those two senders so they are
	 * not shown twice. Any other uncached sender is shown only when the callback fires.
	 */
	public void showMessageNotification(final EMMessage message, final boolean nNotify, final boolean nVibration) {
		ProfileManager.ProfileCallback callback = new ProfileManager.ProfileCallback() {
			@Override
			public void onProfileLoaded(UserProfile profile, String profileId) {
				if (!"admin".equals(message.getFrom()) && !"notify".equals(message.getFrom())) {
					showNotification(message, profile, nNotify, nVibration);
				}
			}

			@Override
			public void onProfileError(String profileId) {
				if (!"admin".equals(message.getFrom()) && !"notify".equals(message.getFrom())) {
					showNotification(message, null, nNotify, nVibration);
				}
			}
		};

		UserProfile profile = profileManager.getCachedOrFetch(getSenderId(message), callback);
		if (profile != null) {
			showNotification(message, profile, nNotify, nVibration);
		} else if ("admin".equals(message.getFrom())) {
			showNotification(message, new UserProfile("示例官方"), nNotify, nVibration);
		} else if ("notify".equals(message.getFrom())) {
			showNotification(message, new UserProfile("通知"), nNotify, nVibration);
		}
	}

	/**
	 * Example: a message moved into the "notify" conversation has from "notify" and rUid "u42", so
	 * this returns "u42". With an empty rUid it returns the sender.
	 */
	private String getSenderId(EMMessage message) {
		String rUid = message.getStringAttribute("rUid", "");
		return TextUtils.isEmpty(rUid) ? message.getFrom() : rUid;
	}

	private void showNotification(EMMessage message, UserProfile profile, boolean nNotify, boolean nVibration) {

		boolean msgNotify = AppSettings.getInstance().isNotifyVoiceEnabled();
		boolean msgVibrate = AppSettings.getInstance().isNotifyVibrationEnabled();
		boolean msgNotifyEnable = AppSettings.getInstance().isMsgNotifyEnabled();
		// Turning off the master switch forces both sound and vibration off.
		if (!msgNotifyEnable) {
			msgNotify = msgNotifyEnable;
			msgVibrate = msgNotifyEnable;
		}

		// lastNotifyTime is set only in vibrateAndRing, so this 3-second quiet window applies only
		// after that path has run.
		if ((msgVibrate | msgNotify) && System.currentTimeMillis() - lastNotifyTime < 3000) {
			// received messages within 3 seconds, skip play ringtone
			msgVibrate = msgNotify = false;
		}

		UserProfile local = UserSession.getInstance().getProfile();
		// A local profile with role 1 never gets vibration, whatever the settings say.
		if (local != null && 1 == local.getRole()) {
			msgVibrate = false;
		}

		// On the matched makers, sound and vibration are played here directly, in addition to the
		// flag passed to NotificationUtils.
		if (needsSoundWorkaround) {
			vibrateAndRing(msgNotify, msgVibrate);
		}

		String content = MessageUtils.getMessageDigest(message, AppContext.getContext());
		if (message.getType() == EMMessage.Type.TXT) {
			// Only plain text messages, with z_msg_type 0 or absent, get their emoji turned into
			// description codes.
			if ((message.getIntAttribute("z_msg_type", 0) == 0)) {
				content = EmojiHelper.toDescriptionCodes(content);
			}
		}

		boolean isGroupChange = message.getBooleanAttribute("groupchange", false);
		if (isGroupChange) {
			content = MessageUtils.getGroupChangeText(message, false);
		}

		Intent currentIntent = MessageUtils.buildNotificationIntent(AppContext.getContext(), message);
		Intent intent = MessageUtils.buildPlaceholderIntent(AppContext.getContext(), message);

		String msgChatId;

		EMMessage.ChatType chatType = message.getChatType();
		// The chat id is the sender for a single chat and the group id for a group. It serves as
		// the unread lookup key and the notification key.
		if (chatType == EMMessage.ChatType.Chat) {
			msgChatId = message.getFrom();
		} else {
			msgChatId = message.getTo();
		}

		Conversation conversation = EMChatManager.getInstance().getConversation(msgChatId);
		int conversationUnread = conversation != null ? conversation.getUnreadMsgCount() : 0;
		// Example: a conversation with 2 unread and no extra count gives 2, so the count prefix is
		// added below; with 1 unread no prefix is added.
		int unreadMsgCount = conversationUnread + getUnreadCount(msgChatId);

		notifiedIds.add(msgChatId);

		String title = message.getFrom();
		if (profile != null && !TextUtils.isEmpty(profile.getDisplayName())) {
			title = profile.getDisplayName();
		}

		String stickyTitle = content;
		if (chatType == EMMessage.ChatType.GroupChat) {
			stickyTitle = title + ":" + content;
		}

		if (unreadMsgCount > 1) {
			String pre = String.format(AppContext.getContext().getString(R.string.notification_msg_count), unreadMsgCount);
			stickyTitle = pre + stickyTitle;
		}
		String prompt = title + ":" + content;

		// The bit layout matches zapyaNotificationFlags: 1 means sound and 2 means vibrate, so
		// both on gives 3.
		int flag = (msgNotify ? 1 : 0) | (msgVibrate ? 2 : 0);

		// The same derivation is used in cancelAll and cancelNotification. Negation makes the id
		// non-negative for every hash except Integer.MIN_VALUE, which stays negative.
		int notificationId = msgChatId.hashCode();
		if (notificationId < 0) {
			notificationId = -notificationId;
		}
		NotificationUtils.showNotification(AppContext.getContext(), R.mipmap.ic_launcher, R.mipmap.ic_launcher, title,
				stickyTitle, prompt, currentIntent, intent, notificationId, flag);
	}

	/**
	 * Cancels each remembered chat id, clears all per-chat state and cancels both summary ids.
	 * Nothing happens if the NotificationManager was not obtained.
	 */
	public void cancelAll() {
		if (notificationManager != null) {
			for (String key : notifiedIds) {
				try {
					int id = key.hashCode();
					if (id < 0) {
						id = -id;
					}
					notificationManager.cancel(id);
				} catch (Exception e) {
				}
			}
			notifiedIds.clear();
			unreadCounts.clear();

			chatNotifyIds.clear();
			groupNotifyIds.clear();
			notificationManager.cancel(ID_SUMMARY_CHAT);
			notificationManager.cancel(ID_SUMMARY_GROUP);
		}
	}

	/**
	 * The key is a chat id as built in showNotification. Its notification is cancelled and its
	 * state is removed.
	 */
	public void cancelNotification(String key) {
		if (notificationManager != null) {
			try {
				int id = key.hashCode();
				if (id < 0) {
					id = -id;
				}
				notificationManager.cancel(id);
			} catch (Exception e) {
			}

			try {
				if (notifiedIds.contains(key)) {
					notifiedIds.remove(key);
				}
			} catch (Exception e) {
			}

			unreadCounts.remove(key);

			// If the key appears in either map, that whole map is cleared and its summary
			// notification is cancelled.
			if (chatNotifyIds.get(key) != null) {
				chatNotifyIds.clear();
				notificationManager.cancel(ID_SUMMARY_CHAT);
			}
			if (groupNotifyIds.get(key) != null) {
				groupNotifyIds.clear();
				notificationManager.cancel(ID_SUMMARY_GROUP);
			}
		}
	}

	private long lastNotifyTime;

	/**
	 * Plays at most once per second. A negative difference, meaning the clock moved back, also
	 * lets it play. Example: last play at 10000 ms gives no sound at 10500 and sound again at
	 * 11000.
	 */
	private void vibrateAndRing(boolean ring, boolean vibrate) {
		try {
			if (System.currentTimeMillis() - lastNotifyTime >= 1000 || System.currentTimeMillis() - lastNotifyTime < 0) {
				lastNotifyTime = System.currentTimeMillis();

				// 震动
				if (EMChatManager.getInstance().getChatOptions().getNoticedByVibrate() && vibrate) {
					Vibrator vibrator = (Vibrator) AppContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(350);
				}
				// 播放铃声
				if (EMChatManager.getInstance().getChatOptions().getNoticedBySound() && ring) {
					String brand = Build.MANUFACTURER;

					// skipped only on a xiaomi device in silent mode
					if (brand == null || !brand.toLowerCase().contains("xiaomi")
							|| ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE))
									.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
						if (ringtone == null) {
							Uri ringUri = EMChatManager.getInstance().getChatOptions().getNotifyRingUri() == null ? RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : EMChatManager.getInstance().getChatOptions()
									.getNotifyRingUri();

							ringtone = RingtoneManager.getRingtone(AppContext.getContext(), ringUri);
							// When no ringtone is found the method returns, and ringtone stays
							// null, so the next call tries again.
							if (ringtone == null) {
								Logger.logDebug("notify", "cant find defaut ringtone at:" + ringUri.getPath());
								return;
							}
						}

						if (!ringtone.isPlaying()) {
							ringtone.play();
							// On the second matched maker, playback is stopped after 3 seconds on
							// a background thread.
							if (brand != null && brand.toLowerCase().contains("samsung")) {
								ExecutorHolder.TaskExecutor.execute(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(3000);
											if (ringtone.isPlaying()) {
												ringtone.stop();
											}
										} catch (Exception ex) {
										}
									}
								});
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Catches any failure so a sound or vibration error never stops the notification from
			// being posted.
			e.printStackTrace();
		}
	}

}
