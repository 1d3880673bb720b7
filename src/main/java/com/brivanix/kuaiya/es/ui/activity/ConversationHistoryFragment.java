/*
 * Lists chat conversations newest first, leaving out the one with id "notify". A header row is
 * visible while the server connection is down. refresh rebuilds the list and runs on badge
 * changes, on local broadcasts for two message actions, on the connection manager's refresh
 * callback, and when the fragment becomes visible or resumes. Tapping a row marks its messages
 * read and opens the chat. A long press shows a dialog whose delete entry carries the row's item
 * as its tag, and onClick routes that item to deleteConversation. The listeners and receiver
 * registered in onActivityCreated are removed in onDestroyView.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.badge.BadgeInfo;
import com.brivanix.kuaiya.badge.BadgeListener;
import com.brivanix.kuaiya.badge.BadgeManager;
import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.session.NotificationHelper;
import com.brivanix.kuaiya.es.ui.adapter.ConversationAdapter;
import com.brivanix.kuaiya.es.ui.adapter.ConversationItem;
import com.brivanix.kuaiya.es.ui.chat2.ConversationUtils;
import com.brivanix.kuaiya.es.ui.fragment.ConnectionAwareFragment;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.library.log.Logger;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationHistoryFragment extends ConnectionAwareFragment implements View.OnClickListener,
        ChatMessageManager.OnRefreshListener {
    /**
     * While true, row taps are ignored; resume and visibility changes reset it to false.
     */
    public boolean longClicked = false;
    protected List<ConversationItem> conversations;
    private BadgeManager chatManager;
    private Activity activity;
    private View emptyView;
    private View errorItemView;
    private ConversationAdapter adapter;
    private Dialog contextMenu;
    private ListView listView;
    private boolean hidden;
    private MyApplication app;
    private ProfileManager profileManager;
    private ConversationChangeReceiver changeReceiver;
    private boolean paused = false;
    /**
     * Main-thread handler used to delay the refresh on resume.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BadgeListener messageListener = new BadgeListener() {
        @Override
        public void onBadgeChanged(BadgeInfo badge) {
        	refresh();
        }
    };
    private ConversationAdapter.ItemClickListener itemClickListener = new ConversationAdapter.ItemClickListener() {

        @Override
        public void onItemClick(View view, int position, long id) {
        	Logger.logInfo("xf", "onItemViewClicked : isLongClicked"+longClicked);
            if (!longClicked) {
            	ConversationItem ci = adapter.getConversation(position);
            	// A chat opens only when the row has a message.
            	// Otherwise the click does nothing.
            	if (ci.message != null) {
                    String username = ci.message.conversationId();
                    FriendManager.Contact contact = (FriendManager.Contact) ChatSessionManager.getInstance()
                            .getContacts()
                            .get(username);
                    //就是自己和自己聊天
                    if (username.equals(EMChatManager.getInstance().username))
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(
                                        R.string.toast_chat_chathistory_chatmyself), 0)
                                .show();
                    else {
                    	// Messages are marked read before ChatActivity starts. The nick extra is
                    	// added only when the contact is in the session cache.
                    	ci.message.markAllMessagesAsRead();
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId", username);
                        if (contact != null) {
                            intent.putExtra("nick", contact.getDisplayName());
                        }
                        startActivity(intent);
                    }
                }
                
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position, long id) {
        	Logger.logInfo("xf", "onItemViewLongClicked position "+position);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The static MyApplication.isDebugging flag follows this screen. It is set on create and
        // resume and cleared on pause and stop. On a visibility change it becomes !hidden unless
        // paused has been set.
        MyApplication.isDebugging = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.easemod_fragment_conversation_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = getView().findViewById(R.id.empty_view);
        listView = (ListView) getView().findViewById(R.id.list);
        View header = View.inflate(getActivity(), R.layout.easemod_chat_neterror_item, null);
        errorItemView = header.findViewById(R.id.rl_error_item_content);
        // The error row is a list header, so ListView positions are one higher than adapter
        // positions.
        listView.addHeaderView(header);
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conversations = new ArrayList<ConversationItem>();
        profileManager = new ProfileManager(null);
        adapter = new ConversationAdapter((MyApplication) getActivity().getApplication(), profileManager,
                itemClickListener);
        listView.setAdapter(adapter);
        adapter.setConversations(conversations);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                contextMenu = new Dialog(getActivity(), R.style.dm_alert_dialog);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View v = inflater.inflate(R.layout.easemod_context_menu_for_image, null);
                contextMenu.setContentView(v);

                contextMenu.show();

                View deleteTv = v.findViewById(R.id.tv_menu_delete);
                // Subtracts the header count so the position indexes the adapter's conversations.
                deleteTv.setTag(adapter.getConversation(position - listView.getHeaderViewsCount()));
                deleteTv.setOnClickListener(ConversationHistoryFragment.this);
                return true;
            }
        });
        activity = getActivity();
		app = (MyApplication) activity.getApplication();
		app.getConnectionManager().addRefreshListener(this);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivanix.kuaiya.msg_update");
        filter.addAction("com.brivanix.kuaiya.msg.change");
        changeReceiver = new ConversationChangeReceiver();
        // Both actions are delivered through LocalBroadcastManager, so only broadcasts sent within
        // this app reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeReceiver, filter);
		MobclickAgent.onEvent(activity.getApplicationContext(), "chatAllHistory", "enter");

		chatManager = BadgeManager.getInstance();
        // Registered under key 10, and onDestroyView unregisters under the same key.
        chatManager.registerListener(10, messageListener);
		// loadConversations builds a new list without handing it to the adapter. The adapter keeps
		// the empty list set above until the first refresh.
		loadConversations();
		updateErrorView();
    }

	private void updateErrorView() {
		if (isConnected()) {
            errorItemView.setVisibility(View.GONE);
        } else {
            errorItemView.setVisibility(View.VISIBLE);
        }
	}

    protected void loadConversations() {
    	// Builds a fresh list on every call, so each caller must pass the new conversations to the
    	// adapter itself.
    	conversations = new ArrayList<ConversationItem>();
    	for(Conversation conversation : ConversationUtils.getAllConversations()){
    		if(!conversation.conversationId().equals("notify")){
    			ConversationItem item = new ConversationItem(conversation);
    			EMMessage last = conversation.getLastMessage();
    			// A conversation with no last message gets lastTime 0, which places it at the end
    			// of the newest-first order.
    			item.lastTime = last != null ? last.getMsgTime() : 0;
    			conversations.add(item);
    		}
    	}
    	 Collections.sort(conversations, new Comparator() {

             @Override
             public int compare(Object lhs, Object rhs) {
                 return compareItems((ConversationItem) lhs, (ConversationItem) rhs);
             }

             public int compareItems(ConversationItem lhs, ConversationItem rhs) {
                 if (lhs.lastTime == rhs.lastTime) {
                     return 0;
                 }
                 // Sorts descending by lastTime; for example, times 500 and 200 put 500 first.
                 // Equal times compare as 0 and keep their relative order, because
                 // Collections.sort is stable.
                 return rhs.lastTime <= lhs.lastTime ? -1 : 1;
             }
         });
    }

    private void deleteConversation(ConversationItem item) {
        // A null item or an item without a conversation is ignored.
        if (item == null || item.message == null) {
            return;
        }
        Conversation conversation = item.message;
        // Deletes the conversation from the chat store and cancels pending uploads keyed by its
        // id. It then updates the list and sends a chat badge action.
        EMChatManager.getInstance().deleteConversation(conversation);
        UploadManager.getInstance(getActivity()
                .getApplicationContext()).cancelUploadsForKey(conversation.conversationId(), null);
        conversations.remove(item);
        adapter.setConversations(conversations);
        HxChatBadgeProvider.sendChatAction();
    }

    @Override
    public void refresh() {
    	loadConversations();
        adapter.setConversations(conversations);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        app.getConnectionManager().removeRefreshListener(this);
        try {
			// Any failure while unregistering the receiver is swallowed, so the badge listener
			// below is still removed.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeReceiver);
		} catch (Exception e) {
		}
		chatManager.unregisterListener(10, messageListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!paused) {
            MyApplication.isDebugging = !hidden;
        }
        longClicked = false;
        if (!hidden) {
            refresh();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        longClicked = false;
        MyApplication.isDebugging = true;
        if (!hidden) {
            // The refresh is posted 300 ms later on the main thread rather than run directly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 300);
        }
        // Resuming this screen cancels all notifications shown by NotificationHelper.
        NotificationHelper.getInstance().cancelAll();

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        MyApplication.isDebugging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApplication.isDebugging = false;
    }


    private class ConversationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

	@Override
    public void onServerConnected() {
	    super.onServerConnected();
        if (isAdded()) {
            updateErrorView();
        }
    }

    @Override
    public void onServerDisconnected(int errorCode, String description) {
        super.onServerDisconnected(errorCode, description);
        if (isAdded()) {
            updateErrorView();
        }
    }

    @Override
    public boolean shouldListen() {
        return true;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu_delete:
                // Clicks count only while the menu is showing, so a second tap after dismissal
                // cannot delete twice.
                if (null == contextMenu || !contextMenu.isShowing()) {
                    return;
                }
                contextMenu.dismiss();
                ConversationItem tag = (ConversationItem) v.getTag();
                deleteConversation(tag);
                break;
            default:
                break;
        }
    }
}
