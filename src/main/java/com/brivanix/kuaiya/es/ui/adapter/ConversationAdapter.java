package com.brivanix.kuaiya.es.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.library.user.UserProfile;
import com.bumptech.glide.Glide;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of the conversation list: avatar, name, digest and time of the last message, unread count.
 * Row clicks reach the ItemClickListener through the list the rows are shown in.
 */
public class ConversationAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(View view, int position, long id);

        boolean onItemLongClick(View view, int position, long id);
    }

    private final Context context;
    private final ProfileManager profileManager;
    private final ItemClickListener listener;
    private List<ConversationItem> conversations = new ArrayList<ConversationItem>();
    private ListView boundList;

    public ConversationAdapter(Context context, ProfileManager profileManager, ItemClickListener listener) {
        this.context = context;
        this.profileManager = profileManager;
        this.listener = listener;
    }

    public void setConversations(List<ConversationItem> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public ConversationItem getConversation(int position) {
        return conversations.get(position);
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        bindList(parent);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_conversation_chat, parent, false);
        }
        ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        TextView messageView = (TextView) convertView.findViewById(R.id.message);
        TextView timeView = (TextView) convertView.findViewById(R.id.time);
        TextView unreadView = (TextView) convertView.findViewById(R.id.unread_msg_number);

        ConversationItem item = getConversation(position);
        String userId = item.message.conversationId();
        UserProfile profile = profileManager.getCachedOrFetch(userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile, String userId) {
                notifyDataSetChanged();
            }

            @Override
            public void onProfileError(String userId) {
            }
        });
        nameView.setText(profile != null ? profile.getDisplayName() : userId);
        avatarView.setImageResource(R.drawable.default_avatar);
        if (profile != null && profile.getAvatar() != null) {
            Glide.with(context).load(profile.getAvatar()).placeholder(R.drawable.default_avatar).into(avatarView);
        }
        EMMessage last = item.message.getLastMessage();
        messageView.setText(last != null ? EmojiHelper.toEmojiSpannable(context, MessageUtils.getMessageDigest(last, context)) : "");
        timeView.setText(last != null ? DateUtils.getTimestampString(new Date(last.getMsgTime())) : "");
        int unread = item.getUnreadCount();
        unreadView.setText(String.valueOf(unread));
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private void bindList(ViewGroup parent) {
        if (parent instanceof ListView && parent != boundList) {
            boundList = (ListView) parent;
            boundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                    int index = position - boundList.getHeaderViewsCount();
                    if (index >= 0 && index < getCount()) {
                        listener.onItemClick(view, index, id);
                    }
                }
            });
        }
    }
}
