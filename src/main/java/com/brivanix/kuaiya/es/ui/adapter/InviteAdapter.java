/*
 * Lists contacts as invite rows, each showing fan and resource counts, a name, an avatar and one
 * action button whose look depends on whether the contact's userId is a key in the
 * ChatSessionManager contacts map. A click on that button is reported to the ItemChildListener as
 * ACTION_REMOVE for a known contact and ACTION_ADD otherwise, together with the row position and
 * the button view. Each bind also starts a ProfileManager fetch: the result available now is
 * applied at once, and InviteProfileCallback applies a later one only if the row still shows that
 * user.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.library.user.UserProfile;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class InviteAdapter extends ArrayAdapter<FriendManager.Contact> {
    /**
     * ArrayAdapter.addAll exists from API 11, the first level above GINGERBREAD_MR1; older devices
     * add contacts one at a time.
     */
    private static final boolean useBulkAdd = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    private Context context;
    /**
     * Action codes passed to onItemChildClick: ACTION_ADD comes from an unknown contact's button,
     * ACTION_REMOVE from a known one.
     */
    public static int ACTION_ADD = 0;
    public static int ACTION_REMOVE = 1;

    private ProfileManager profileManager;
    private com.bumptech.glide.RequestManager imageLoader;
    private Map<String, FriendManager.Contact> contacts;
    private ItemChildListener inviteListener;
    public InviteAdapter(Context context, int resource,ProfileManager profileManager,ItemChildListener listener) {
        super(context, resource);
        this.context = context;
        this.profileManager = profileManager;
        // This map is consulted on every bind to choose the button state.
        contacts = ChatSessionManager.getInstance().getContacts();
        this. inviteListener = listener;
        imageLoader = Glide.with(context);
    }

    /**
     * Replaces all items; a null list just leaves the adapter empty.
     */
    public void setItems(List<FriendManager.Contact> contactList) {
        clear();
        if (contactList != null) {
            if (useBulkAdd) {
                addAll(contactList);
            } else {
                for (FriendManager.Contact contact : contactList)
                    add(contact);
            }
        }
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final InviteViewHolder holder;
        // Only a null convertView builds a new row; a recycled one must already carry an
        // InviteViewHolder tag.
        if (convertView == null) {
            holder = new InviteViewHolder();
            convertView = View.inflate(context, R.layout.easemod_row_invite_msg, null);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            holder.markIcon = (ImageView) convertView.findViewById(R.id.iv_mark);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.fansCountView = (TextView) convertView.findViewById(R.id.tv_fans_count);
            holder.resCountView = (TextView) convertView.findViewById(R.id.tv_res_count);
            holder.stateView = (TextView) convertView.findViewById(R.id.user_state);
            convertView.setTag(holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag();
        }

        final FriendManager.Contact contact = getItem(position);
        if (contact != null) {
            // friendFlag fills the fans text and relation fills the resources text, each passed as
            // a string format argument.
            holder.fansCountView.setText(context.getString(R.string.hc_contact_row_fans, String.valueOf(contact.friendFlag)));
            holder.resCountView.setText(context.getString(R.string.hc_contact_row_res, String.valueOf(contact.relation)));
            holder.nameView.setText(contact.userId);
            holder.userId = contact.userId;
            holder.position = position;
            // Known contact: unselected state, dark text, no icon and the tonghao_send_mgs label;
            // its click reports type 1, which becomes ACTION_REMOVE.
            if(contacts.containsKey(contact.userId)) {
                holder.stateView.setVisibility(View.VISIBLE);
                holder.stateView.setSelected(false);
                holder.stateView.setTextColor(Color.parseColor("#E6080B1E"));
                holder.stateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.stateView.setText(R.string.tonghao_send_mgs);

                holder.stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyFollowAction(holder, position, 1);
                    }
                });
            } else {
                // Other users: selected state, pink text, follow icon and the attention label; its
                // click reports type 0, which becomes ACTION_ADD. Both branches set every
                // attribute, so a recycled row never keeps the other look.
                holder.stateView.setVisibility(View.VISIBLE);
                holder.stateView.setSelected(true);
                holder.stateView.setTextColor(Color.parseColor("#FFEF2368"));
                holder.stateView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,R.drawable.details_icon_follow), null, null, null);
                holder.stateView.setText(R.string.dm_center_action_attention);
                holder.stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyFollowAction(holder, position, 0);
                    }
                });
            }

            // Hidden on every bind because bindProfile only ever turns it on; otherwise a recycled
            // row would keep a previous user's mark.
            holder.markIcon.setVisibility(View.GONE);
            // The avatar image is loaded from contact.pinyin, with the default avatar shown until
            // it arrives.
            imageLoader.load(contact.pinyin)
                    .placeholder(R.drawable.default_avatar)
                    .into(holder.avatar);
            // Cancels the fetch started for the user this row showed before and stores the new
            // version so the next bind can cancel it; any profile already available is applied
            // immediately.
            profileManager.cancel(holder.profileRequestId);
            ProfileManager.ProfileResult result = profileManager.fetchProfile(holder.userId+"",
                    new InviteProfileCallback(convertView));
            holder.profileRequestId = result.version;
            bindProfile(holder, result.profile);
        }
        return convertView;
    }
    /**
     * Type 0 maps to ACTION_ADD and any other value to ACTION_REMOVE; nothing happens without a
     * listener.
     */
    private void notifyFollowAction(InviteViewHolder holder,int position ,int type) {
        if (inviteListener != null) {
            if (type == 0) {
                inviteListener.onItemChildClick(position, ACTION_ADD, holder.stateView);
            } else {
                inviteListener.onItemChildClick(position, ACTION_REMOVE, holder.stateView);
            }
        }
    }
    /**
     * userId and profileRequestId let a recycled row ignore or cancel work started for its
     * previous user.
     */
    private static class InviteViewHolder {
        CircleImageView avatar;
        String userId;
        TextView nameView;
        TextView fansCountView;
        TextView resCountView;
        TextView stateView;
        int profileRequestId;
        UserProfile profile;
        ImageView markIcon;
        int position;
    }

    /**
     * Ignores a null profile. The position check skips rows whose stored position is outside the
     * current items, such as position 5 after the list shrank to 3. An empty display name keeps
     * the userId text.
     */
    public void bindProfile(InviteViewHolder holder, UserProfile profile) {
        if (profile != null) {
            holder.profile = profile;
            if (holder.position >= 0 && holder.position < getCount()) {
                if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    holder.nameView.setText(profile.getDisplayName());
                }
                 if (profile.isVerified()) {
                     holder.markIcon.setVisibility(View.VISIBLE);
                 }
            }
        }
    }

    /**
     * Keeps the row only weakly and applies the profile only while the row's holder still has the
     * same userId.
     */
    private class InviteProfileCallback implements ProfileManager.ProfileCallback {
        WeakReference<View> viewRef;

        InviteProfileCallback(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void onProfileLoaded(UserProfile profile, String userId) {
            View view = viewRef.get();
            if (view != null) {
                InviteViewHolder holder = (InviteViewHolder) view.getTag();
                if(userId.equals(holder.userId)) {
                    bindProfile(holder, profile);
                }
            }

        }

        @Override
        public void onProfileError(String errorCode) {
        }
    }
}
