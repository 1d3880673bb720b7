/*
 * Shows contacts as rows with an id, two counters, a name and avatar filled in from the profile,
 * and a follow button. The follow state comes from the contact map that ChatSessionManager
 * supplies at construction; the field is not reassigned later. Each bind cancels the holder's
 * previous profile request, starts a new one, and ignores callbacks whose user id no longer
 * matches the row's tag. Taps on the button and on the row reach the ItemChildListener as codes 2
 * and 1.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.SwipeMenuView;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.library.user.UserProfile;

import java.util.List;
import java.util.Map;

public class FollowContactAdapter extends HeaderFooterAdapter<FriendManager.Contact> {
    private ProfileManager profileManager;
    private ItemChildListener clickListener;
    /**
     * Keyed by user id; only containsKey is used, to choose between the follow and followed looks.
     */
    private Map<String, FriendManager.Contact> followedUsers;
    private RequestManager imageLoader;

    public FollowContactAdapter(Context context, ProfileManager profileManager, ItemChildListener clickListener) {
        super(context);
        this.profileManager = profileManager;
        this.clickListener = clickListener;
        followedUsers = ChatSessionManager.getInstance().getContacts();
        imageLoader = Glide.with(context);
    }

    @Override
    public void addData(List<FriendManager.Contact> list) {
        // The list must not be null, because an empty or present check calls isEmpty on it. An
        // empty list neither adds nor refreshes, and new contacts are appended to the existing
        // ones.
        if (!list.isEmpty()) {
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public BaseViewHolder<FriendManager.Contact> createItemHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.easemod_row_contact, parent, false));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<FriendManager.Contact> holder, int position) {
        holder.bind(getItem(position), position);
    }

    public class ContactViewHolder extends BaseViewHolder<FriendManager.Contact> {
        private RelativeLayout rowLayout;
        private ImageView avatarView;
        private ImageView markView;
        private TextView unreadBadge;
        private TextView nameView;
        private TextView fansCountView;
        private TextView resCountView;
        private TextView actionButton;
        private CheckBox checkBox;

        public ContactViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_row_contact);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            unreadBadge = (TextView) itemView.findViewById(R.id.unread_msg_number);
            nameView = (TextView) itemView.findViewById(R.id.name);
            fansCountView = (TextView) itemView.findViewById(R.id.tv_fans_count);
            resCountView = (TextView) itemView.findViewById(R.id.tv_res_count);
            actionButton = (TextView) itemView.findViewById(R.id.btn_action);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_contact_del);
            ((SwipeMenuView) itemView.findViewById(R.id.mv_swipe)).setSwipeEnable(false);
        }

        /**
         * Version of this holder's latest profile request, kept so that the next bind can cancel
         * it.
         */
        private int requestId;

        @Override
        public void bind(FriendManager.Contact contact, final int position) {
            super.bind(contact, position);
            checkBox.setVisibility(View.GONE);
            unreadBadge.setVisibility(View.GONE);
            // Cancels the previous contact's request before starting one for the new contact.
            profileManager.cancel(requestId);

            // The raw user id stays on screen until a profile supplies a non-empty display name.
            nameView.setText(contact.userId);
            // Replaces any avatar load still pending for this view from its previous bind.
            imageLoader.load(R.drawable.default_avatar).into(avatarView);
            avatarView.setImageResource(R.drawable.default_avatar);
            // The fans counter shows friendFlag and the resource counter shows relation.
            fansCountView.setText(context.getString(R.string.hc_contact_row_fans, String.valueOf(contact.friendFlag)));
            resCountView.setText(context.getString(R.string.hc_contact_row_res, String.valueOf(contact.relation)));

            // The tag records which user the row shows right now, so the callback can compare it
            // with the id it was called for.
            nameView.setTag(contact.userId);
            markView.setVisibility(View.GONE);

            ProfileManager.ProfileResult result = profileManager.fetchProfile(contact.userId, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile profile, String userId) {
                    // A name, mark or avatar meant for another user is dropped here, because the
                    // row may have been rebound.
                    if (TextUtils.equals((String) nameView.getTag(), userId)) {
                        if (!TextUtils.isEmpty(profile.getDisplayName())) {
                            nameView.setText(profile.getDisplayName());
                        }
                        if (profile.isVerified()) {
                            markView.setVisibility(View.VISIBLE);
                        }
                        imageLoader.load(profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
                    }
                }

                @Override
                public void onProfileError(String error) {

                }
            });
            // Stored right after the call so that the next bind's cancel targets this request.
            requestId =  result.version;
            if (result.profile != null) {
                if (!TextUtils.isEmpty(result.profile.getDisplayName())) {
                    nameView.setText(result.profile.getDisplayName());
                }
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
                imageLoader.load(result.profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
            }

            // A followed user gets a disabled plain label, and anyone else gets an enabled framed
            // button with the follow icon. Both branches set every property, so a recycled row
            // carries no leftover state.
            if (followedUsers.containsKey(contact.userId)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setBackgroundResource(R.color.transparent);
                actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                actionButton.setText(R.string.res_detail_followed);
                actionButton.setTextColor(0x66080B1E);
                actionButton.setEnabled(false);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setBackgroundResource(R.drawable.whole_btn_frame);
                actionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.details_icon_follow), null, null, null);
                actionButton.setText(R.string.res_detail_follow);
                actionButton.setTextColor(0xE6EF2368);
                actionButton.setEnabled(true);
            }
            // clickListener is not null-checked here, so the adapter needs one before any row is
            // tapped; the position reported is the one from this bind.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemChildClick(position, 2, view);
                }
            });
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemChildClick(position, 1, view);
                }
            });
        }
    }
}
