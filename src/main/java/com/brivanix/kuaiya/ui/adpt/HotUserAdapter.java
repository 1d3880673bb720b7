/*
 * Lists popular users with a rank, play count, avatar and follow button. Follow state is read from
 * the contact map in ChatSessionManager. follow() sends an add-friend request through UserApi; on
 * success it reloads that map and refreshes every row, so the button switches to the followed
 * look. The signed-in user's own row hides the button.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;

import java.util.List;
import java.util.Map;

public class HotUserAdapter extends HeaderFooterAdapter<UserPlaceBean> {

    private Map<String, FriendManager.Contact> followedUsers;
    private RequestManager imageLoader;
    /**
     * Stays null when no user is signed in or the id is empty; then no row matches it, and every
     * row shows the follow button.
     */
    private String currentUserId;

    public HotUserAdapter(Context context, RequestManager imageLoader) {
        super(context);
        followedUsers = ChatSessionManager.getInstance().getContacts();
        this.imageLoader = imageLoader;
        LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.userId)) {
            currentUserId = loginUser.userId;
        }

    }

    @Override
    public BaseViewHolder<UserPlaceBean> createItemHolder(ViewGroup parent, int viewType) {
        return new HotUserViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_hot_user, parent, false));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<UserPlaceBean> holder, int position) {
        holder.bind(getItem(position), position);
    }

    @Override
    public void addData(List<UserPlaceBean> list) {

        // A null or empty list still triggers a refresh; otherwise the new rows are appended to
        // the existing ones.
        if (list != null && !list.isEmpty()) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    protected void follow(final UserPlaceBean hotUser) {
        final String userId = hotUser.userId;
        // Returns early when checkLoginOrPrompt(true) returns false, so no request is sent.
        if (!ChatMessageManager.getInstance(context).checkLoginOrPrompt(true)) {
            return;
        }
        UserApi.addFriend(context, userId, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Fetches a fresh contact map instead of editing the old one, then rebinds all
                // rows so the new followed state shows.
                followedUsers = ChatSessionManager.getInstance().getContacts();
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the map and the rows stay as they were, and only a toast appears.
                Toast.makeText(context, R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class HotUserViewHolder extends BaseViewHolder<UserPlaceBean> {
        CircleImageView avatarView;
        ImageView markView;
        TextView nameView;
        TextView positionView;
        TextView actionButton;
        TextView resCountView;

        public HotUserViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            nameView = (TextView) itemView.findViewById(R.id.name);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            actionButton = (TextView) itemView.findViewById(R.id.btn_action);
            resCountView = (TextView) itemView.findViewById(R.id.tv_res_count);
            // Adds 16 dp of horizontal padding, converted to pixels for this screen.
            itemView.setPadding(FileUtils.dpToPx(context, 16), 0, FileUtils.dpToPx(context, 16), 0);
        }

        @Override
        public void bind(final UserPlaceBean hotUser, final int position) {
            // Sets the default avatar first so that a recycled row does not show the previous
            // user's picture while Glide loads; Glide's error image is the same default.
            avatarView.setImageResource(R.drawable.default_avatar);
            imageLoader.load(hotUser.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
            nameView.setText(hotUser.getDisplayName());
            // The rank label is offset by 4: adapter position 0 shows "4." and position 2 shows
            // "6.".
            positionView.setText((position + 4) + ".");
            resCountView.setText(context.getString(R.string.hot_user_play_count, hotUser.place));
            markView.setVisibility(View.GONE);
            if (hotUser.isVerified()) {
                markView.setVisibility(View.VISIBLE);
            }
            // hotUser.userId must be non-null. equals against a null currentUserId returns false,
            // so the button stays visible.
            if (hotUser.userId.equals(currentUserId)) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                if (followedUsers.containsKey(hotUser.userId)) {
                    actionButton.setText(R.string.followed);
                    actionButton.setTextColor(Color.parseColor("#66080B1E"));
                    // Clearing the listener matters for recycled rows, which may still hold the
                    // follow handler from an earlier bind.
                    actionButton.setBackground(null);
                    actionButton.setOnClickListener(null);
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // Padding is set after the background, because a background drawable can
                    // replace the view's padding with its own.
                    actionButton.setPadding(FileUtils.dpToPx(context, 16), FileUtils.dpToPx(context, 4), FileUtils.dpToPx(context, 16), FileUtils.dpToPx(context, 4));
                } else {
                    actionButton.setText(R.string.profile_follow);
                    actionButton.setTextColor(Color.parseColor("#E6EF2368"));
                    actionButton.setBackgroundResource(R.drawable.whole_btn_frame);
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.details_icon_follow, 0, 0, 0);
                    actionButton.setPadding(FileUtils.dpToPx(context, 16), FileUtils.dpToPx(context, 4), FileUtils.dpToPx(context, 16), FileUtils.dpToPx(context, 4));
                    // The tap calls follow with the user captured at bind time.
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            follow(hotUser);
                        }
                    });
                }
            }
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the whole bean along with the id, and a null intent means nothing
                    // starts; the cast requires an Activity context.
                    Intent intent = ProfileIntents.createProfileIntent((Activity) context, hotUser.userId, hotUser);
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
