/*
 * Connects the chat SDK's broadcasts and connection callbacks to the app's UI and notifications.
 * The singleton registers a connection listener and four receivers when it is built, and records
 * the connection state and error code on the main thread. broadcastNewMessages and
 * broadcastCmdMessages re-send messages as ordered broadcasts limited to this package. The
 * receivers then show notifications, move some message types into a "notify" conversation, pass
 * command messages to MessageNotifier and call the refresh listeners. Contact profiles load
 * through FriendManager into ChatSessionManager, and login checks read the current user from
 * UserSession.
 */
package com.brivanix.kuaiya.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.es.notification.MessageNotifier;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 总体Chat管理<br/>
 * 主要管理： <br/>
 * 登陆状态， <br/>
 * 联系人信息， <br/>
 * 各种监听器，广播 <br/>
 * 
 */
public class ChatMessageManager {

	private static String TAG = ChatMessageManager.class.getSimpleName();
	/**
	 * Public and not final; getInstance creates it only while it is null.
	 */
	public static ChatMessageManager instance = null;

	private List<OnRefreshListener> refreshListeners;
	private List<OnDataChangedListener> dataListeners;

	private List<OnStateChangedListener> stateListeners;
	private List<OnConnectionListener> connectionListeners;
	private List<Object> pendingMessages;

	private MessageNotifier notifier;
	private FriendManager remoteManager;
	private Context context;
	private Handler handler;
	/**
	 * Synchronized, so concurrent first calls build only one instance. It stores the application
	 * context rather than the caller's, so an Activity passed in is not kept alive by the
	 * singleton.
	 */
	public static synchronized ChatMessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new ChatMessageManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Static, so once the first disconnect callback has run it stays false for the rest of the
	 * process.
	 */
	private static boolean firstConnect = true;

	public interface OnRefreshListener {
		public void refresh();
	}

	public interface OnDataChangedListener {
		public void onDataChanged();
	}

	public interface OnStateChangedListener {
	}

	public interface OnConnectionListener {
		public void onConnectionChanged(boolean connected);
		public void onRefresh();
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Zero after onConnected; otherwise the code from the latest onDisconnected. Both writes run
	 * on the main thread through the handler.
	 */
	private int errorCode = 0;

	public String getConnectErrorText() {
		return getErrorText(errorCode);
	}

	/**
	 * Every code maps to the same retry message from the string resources.
	 */
	private String getErrorText(int code) {
		return  context.getString(R.string.easemod_dev_try_hard_connect_server);
	}
	/**
	 * The lists and the main-looper handler are created before registerReceivers and
	 * registerConnectionListener run, because those callbacks post to the handler and read the
	 * lists.
	 */
	public ChatMessageManager(Context context) {

		this.context = context;
		remoteManager = new FriendManager(null);
		refreshListeners = new ArrayList<ChatMessageManager.OnRefreshListener>();
		dataListeners = new ArrayList<ChatMessageManager.OnDataChangedListener>();
		stateListeners = new ArrayList<ChatMessageManager.OnStateChangedListener>();
		connectionListeners = new ArrayList<ChatMessageManager.OnConnectionListener>();
		pendingMessages = new ArrayList<Object>();
		handler = new Handler(Looper.getMainLooper());
		registerReceivers();
		registerConnectionListener();
		notifier = new MessageNotifier(this.context);
	}

	/**
	 * Duplicate adds are ignored, so each listener is called at most once per refresh.
	 */
	public void addRefreshListener(OnRefreshListener listener) {
		if (!refreshListeners.contains(listener)) {
			refreshListeners.add(listener);
		}
	}

	public void addDataListener(OnDataChangedListener listener) {
		if (!dataListeners.contains(listener)) {
			dataListeners.add(listener);
		}
	}

	public void addStateListener(OnStateChangedListener listener) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}
	}

	public void removeStateListener(OnStateChangedListener listener) {
		if (stateListeners.contains(listener)) {
			stateListeners.remove(listener);
		}
	}
	
	public void removeRefreshListener(OnRefreshListener listener) {
		if (refreshListeners.contains(listener)) {
			refreshListeners.remove(listener);
		}
	}
	
	public void removeDataListener(OnDataChangedListener listener) {
		if (dataListeners.contains(listener)) {
			dataListeners.remove(listener);
		}
	}

	public void addConnectionListener(OnConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	/**
	 * List.remove drops the first match; removing a listener that is not registered does nothing.
	 */
	public void removeConnectionListener(OnConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void notifyConnectionRefresh() {
		List<OnConnectionListener> listeners;
		// Iterates a snapshot, so a listener that removes itself inside onRefresh does not throw
		// ConcurrentModificationException.
		listeners = new ArrayList<ChatMessageManager.OnConnectionListener>(connectionListeners);
		if (!listeners.isEmpty()) {
			for (OnConnectionListener listener : listeners) {
				listener.onRefresh();
			}
		}
	}

	/**
	 * Callers push the state here; ConnectionListener only records it in the connected and
	 * errorCode fields.
	 */
	public void onConnectionChanged(boolean connected) {
		List<OnConnectionListener> listeners;
		listeners = new ArrayList<ChatMessageManager.OnConnectionListener>(connectionListeners);
		if (!listeners.isEmpty()) {
			for (OnConnectionListener listener : listeners) {
				listener.onConnectionChanged(connected);
			}
		}
	}

	/**
	 * Written only from runnables posted to the main-thread handler.
	 */
	private boolean connected = false;

	private class ConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			// Connected state is set on the main thread here, as it is in onDisconnected, so the
			// posted updates apply in callback order.
			handler.post(new Runnable() {
				@Override
				public void run() {
					connected = true;
					errorCode = 0;
				}
			});
		}

		// -1014: the account was logged in elsewhere
		@Override
		public void onDisconnected(final int code) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					connected = false;
					errorCode = code;
					if (code == -1014 || firstConnect) {
					}
					// Cleared after the first disconnect, so firstConnect is true only during the
					// first one.
					firstConnect = false;
				}
			});
		}
	}

	/**
	 * Each call registers a new listener object; the constructor makes the only call shown.
	 */
	private void registerConnectionListener() {
		EMChatManager.getInstance().addConnectionListener(new ConnectionListener());
	}

	
	/**
	 * The new-message, ack and cmd filters use priority 3 so these receivers run early in the
	 * ordered broadcasts. The ack, cmd and offline receivers call abortBroadcast, so
	 * lower-priority receivers never see those intents, while the new-message receiver lets them
	 * continue.
	 */
	private void registerReceivers() {

		IntentFilter newMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		newMessageIntentFilter.setPriority(3);
		registerAppReceiver(context, newMessageReceiver, newMessageIntentFilter);

		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerAppReceiver(context, ackReceiver, ackMessageIntentFilter);

		IntentFilter cmdIntentFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		cmdIntentFilter.setPriority(3);
		registerAppReceiver(context, cmdReceiver, cmdIntentFilter);

		IntentFilter offlineIntentFilter = new IntentFilter(EMChatManager.getInstance().getOfflineMessageBroadcastAction());
		registerAppReceiver(context, offlineReceiver, offlineIntentFilter);
	}

	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33. It keeps broadcasts from other apps out;
		// older versions take only senders that hold this app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Passing a null scheduler handler makes onReceive run on the main thread.
			context.registerReceiver(receiver, filter,
					context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Consumes the SDK's offline-message broadcast so lower-priority receivers do not get it; the
	 * intent is not otherwise read.
	 */
	private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
		}
	};

	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			EMMessage message = intent.getParcelableExtra("message");

			// A missing extra defaults to 3, meaning both bits are set. With 3, 3&1=1 turns
			// nNotify on and 3&2=2 turns nVibration on; with 2, only nVibration is on.
			int zapyaNotificationFlags = intent.getIntExtra("zapyaNotificationFlags", 3);
			boolean nNotify = (zapyaNotificationFlags & 1) == 1;
			boolean nVibration = (zapyaNotificationFlags & 2) == 2;

			if (message != null) {
				String msgId = message.getMsgId();
				String from = message.getFrom();
				Logger.logDebug("chat", "newMsg" + from + "->" + msgId);
				int msgType = message.getIntAttribute("z_msg_type", -1);
				if (message.getChatType() == EMMessage.ChatType.GroupChat && message.getBooleanAttribute("groupchange", false)) {
				}
				// For a group the conversation key is the group id in getTo; for a single chat it
				// is the sender.
				String userId = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
				boolean isContact = ChatSessionManager.getInstance().createHelper().getAllUserIds().contains(userId);

				// Handling continues only when the chat screen is not showing this conversation:
				// there is no ChatActivity, it is not in the foreground, or it is open on another
				// chat id. If the open chat matches, no notification, badge or refresh happens
				// here.
				if (ChatActivity.instance == null
						|| !MessageUtils.isActivityForeground(ChatActivity.instance)
						|| (message.getChatType() == EMMessage.ChatType.GroupChat ? !message.getTo().equals(ChatActivity.instance.getChatUserId()) : !from
								.equals(ChatActivity.instance.getChatUserId()))) {
					// A system notification is shown only when the sender's id is not among
					// ChatSessionManager's user ids, message notifications are enabled, the app is
					// not in debugging mode, and the z_noti_off attribute is 0 or absent.
					if (!isContact) {
						int offUserNotify = message.getIntAttribute("z_noti_off", 0);
						if (AppSettings.getInstance().isMsgNotifyEnabled() && !MyApplication.isDebugging) {
							if (offUserNotify == 0) {
								// 通知
								NotificationHelper.getInstance().showMessageNotification(message, nNotify, nVibration);
							}
						}
					}
					// store these message types as unread in the "notify" conversation
					if (12 == msgType || 14 == msgType
							|| 16 == msgType
							|| 15 == msgType) {
						// The original sender is saved in rUid before from is rewritten to
						// "notify". NotificationHelper.getSenderId reads rUid back to find the
						// real sender.
						EMChatManager chatManager = EMChatManager.getInstance();
						message.setAttribute("rUid", message.getFrom());
						message.setFrom("notify");
						message.setUnread(true);
						chatManager.saveMessage(message);
						chatManager.getConversation("notify").insertMessage(message);
					}
					// The badge and refresh run for every message that passes the foreground
					// check, whatever its type.
					HxChatBadgeProvider.sendChatAction();
					onRefresh();
				}
			}
		}
	};

	private BroadcastReceiver ackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			// Conversations are keyed by the sender id from the intent; a missing conversation is
			// skipped.
			Conversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				conversation.getMessage(msgid, false);
			}
		}
	};

	private BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			abortBroadcast();

			intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			// The cast expects a command body; the message comes from sendCmdMessageBroadcast or
			// the SDK's cmd broadcast.
			CmdMessageBody body = (CmdMessageBody) message.getBody();
			// An "upgrade" action goes straight to MessageNotifier.handleCommand; every other
			// action needs params carrying z_msg_type.
			if ("upgrade".equals(body.action)) {
				notifier.handleCommand(body.action, message);
			} else {
				if (body.params == null) {
					return;
				}

				int msgType = -1;
				// If z_msg_type is missing or not a number, msgType stays -1. That matches no case
				// below, so the message only gets logged.
				try {
					String msgTypeStr = body.params.get("z_msg_type");
					msgType = Integer.parseInt(msgTypeStr);
				} catch (Exception e) {
				}

				// Type 13 also records an event with the message's n and id attributes before it
				// is dispatched.
				if (msgType == 13) {
					try {
						JSONObject info = new JSONObject();
						info.put("name", message.getStringAttribute("n"));
						info.put("id", message.getIntAttribute("id", 0));
						EventFlowManager.recordEventWithMemo(context, "QJ-150-0015", info.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Only the listed types reach MessageNotifier.dispatch; every other type is
				// dropped.
				switch (msgType) {
				case 11:
				case 13:
				case 70:
				case 71:
				case 72:
					notifier.dispatch(msgType, message);
					break;
				default:
					break;
				}
			}
			// Reached on every path except an early return when params is null.
			Logger.logDebug(TAG, "收到透传消息");
		}
	};

	/**
	 * Turns the contact list into a map keyed by userId for ChatSessionManager. If two contacts
	 * share a userId, the later one in the list wins.
	 */
	private FriendManager.FriendListener profileListener = new FriendManager.FriendListener() {
		@Override
		public void onSuccess(List<FriendManager.Contact> serverList) {
			Map<String, FriendManager.Contact> profileMap = new HashMap<String, FriendManager.Contact>();
			for (FriendManager.Contact profile : serverList) {
				profileMap.put(profile.userId, profile);
			}
			ChatSessionManager.getInstance().setContacts(profileMap);
		}

		@Override
		public void onError(List<FriendManager.Contact> localList) {
			// Falls back to the local list. A null list leaves ChatSessionManager's contacts
			// unchanged.
			Logger.logDebug(TAG, "profile refresh failed, using local contacts");
			if (localList != null) {
				onSuccess(localList);
			}
		}
	};

	/**
	 * On the main thread the listeners run at once; from any other thread the dispatch is posted
	 * to the main looper. Either way, refresh() always runs on the main thread.
	 */
	public void onRefresh() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatchRefresh();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dispatchRefresh();
				}
			});
		}
	}

	private void dispatchRefresh() {
		for (OnRefreshListener listener : refreshListeners) {
			listener.refresh();
		}
	}

	/**
	 * cache=true refreshes from the server whatever user is; cache=false with user=true loads the
	 * cached list; both false only notify the data listeners. Example: (true, false) calls
	 * remoteManager.loadCached.
	 */
	public void updateProfileSubscription(boolean user, boolean cache) {
		if (cache) {
			remoteManager.refresh(profileListener);
		} else if (user) {
			remoteManager.loadCached(profileListener);
		} else {
			notifyDataListeners();
		}
	}

	/**
	 * Saving runs on the shared task executor, off the caller's thread.
	 */
	public void syncProfile(final FriendManager.Contact profile) {
		ExecutorHolder.TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				remoteManager.saveContact(profile);
			}
		});
	}

	/**
	 * Always posted, even from the main thread, so onDataChanged runs after the current
	 * main-thread work. The list copy lets listeners remove themselves during the callback.
	 */
	public void notifyDataListeners() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (OnDataChangedListener dataListener : new ArrayList<OnDataChangedListener>(dataListeners)) {
					dataListener.onDataChanged();
				}
			}
		});
	}

	/**
	 * Synchronized so that batches sent from two threads do not interleave. Each message becomes
	 * its own ordered broadcast with flags 3, which turns on sound and vibration.
	 */
	public synchronized void broadcastNewMessages(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			broadcastNewMessage(message);
		}
	}

	public synchronized void broadcastCmdMessages(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			broadcastCmdMessage(message);
		}
	}

	private void broadcastNewMessage(EMMessage message) {
		sendNewMessageBroadcast(message, 3);
	}

	private void broadcastCmdMessage(EMMessage message) {
		sendCmdMessageBroadcast(message, 3);
	}

	/**
	 * setPackage keeps delivery inside this app. An ordered send lets the priority-3 receivers run
	 * first and abort the broadcast.
	 */
	private void sendNewMessageBroadcast(EMMessage message, int notificationFlags) {
		Intent intent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intent.putExtra("message", message);
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("zapyaNotificationFlags", notificationFlags);
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}

	private void sendCmdMessageBroadcast(EMMessage message, int notificationFlags) {
		Intent intent = new Intent(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		intent.putExtra("message", message);
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("zapyaNotificationFlags", notificationFlags);
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}

	/**
	 * 是否已登录
	 */
	public boolean isLoggedIn() {
		// Logged in means a stored user whose userId is neither null nor empty.
		LoginUser user = UserSession.getInstance().loadCurrentUser();
		return user != null && !TextUtils.isEmpty(user.userId);
	}

	/**
	 * 检测是否已经登录(未登录自动打开登录界面)
	 * 
	 * @param needRedirect
	 *            作为 isFinish 传给登录界面
	 * @return 如果已经登录直接返回true，否则打开登录页面并返回false
	 */
	public boolean checkLoginOrPrompt(boolean needRedirect) {
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, such as the
		// application context that getInstance stores.
		if (!isLoggedIn()) {
			Intent intent = new Intent(context, DmLoginSnsActivity.class);
			intent.putExtra("login", true);
			intent.putExtra("isFinish", needRedirect);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return false;
		}
		return true;
	}

}
