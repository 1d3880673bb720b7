/*
 * Turns a list of HCNotifyMessage notifications into RecyclerView rows, choosing one of five
 * holder layouts from the message type: likes on a resource, comments or replies on a resource,
 * new followers, admin notices with a status icon, and a fallback comment row. getItemType maps a
 * message type to a view type, createItemHolder inflates the matching holder, and bindItemHolder
 * hands each item to that holder's bind. Holders that show a user ask the shared ProfileManager
 * for the profile, apply any result returned at once, and record the bound user id so a later
 * callback for a row that has since been rebound is ignored. Clicks go to the ActionListener or
 * open a profile screen through ProfileIntents.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.library.user.UserProfile;
import com.easemob.chat.EMMessage;
import com.easemob.chat.HCNotifyMessage;
import com.easemob.chat.LocalLikeMsg;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each holder's bind resets every view it changes, because a recycled holder may last have shown a
 * different message type or user.
 */
public class NotifyMessageAdapter extends HeaderFooterAdapter<HCNotifyMessage> {
    /**
     * Used for inflation, Glide and starting profile screens; the profile clicks cast it to
     * Activity, so the adapter must be created with an Activity context.
     */
    private Context mContext;
    /**
     * Glide request manager created once from the context, so image loads follow that context's
     * lifecycle.
     */
    private RequestManager requestManager;
    /**
     * Shared by all holders; fetchProfile returns a result whose profile may already be present
     * and also takes a callback for a profile delivered later.
     */
    private ProfileManager profileManager;
    /**
     * Contacts map obtained from ChatSessionManager once in the constructor; AddFellowHolder hides
     * its follow button when the row's user id is a key here.
     */
    private Map<String, FriendManager.Contact> followedUsers;
    private ActionListener listener;
    private LayoutInflater inflater2;

    public NotifyMessageAdapter(Context context, ProfileManager profileManager, ActionListener listener) {
        super(context);
        mContext = context;
        requestManager = Glide.with(mContext);
        inflater2 = LayoutInflater.from(mContext);
        this.profileManager = profileManager;
        this.listener = listener;
        followedUsers = ChatSessionManager.getInstance().getContacts();
    }

    /**
     * View types 1 to 4 come from getItemType's mapping; any other value builds a CommentHolder,
     * so unlisted message types render as comment rows as long as the base getItemType returns a
     * value outside 1 to 4.
     */
    @Override
    public BaseViewHolder<HCNotifyMessage> createItemHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new LikeHolder(inflater2.inflate(R.layout.hc_msg_res_zan_item, parent, false));
        } else if (viewType == 4) {
            return new ResItemHolder(inflater2.inflate(R.layout.hc_msg_res_item, parent, false));
        } else if (viewType == 2) {
            return new AddFellowHolder(inflater2.inflate(R.layout.hc_notify_msg_add_fellow, parent, false));
        } else if (viewType == 3) {
            return new ResCheckHolder(inflater2.inflate(R.layout.hc_notify_msg_res_check, parent, false));
        } else {
            return new CommentHolder(inflater2.inflate(R.layout.hc_msg_comment_item, parent, false));
        }
    }

    /**
     * Requests a layout pass on the reused row view, then lets the holder fill it from the item at
     * this position.
     */
    @Override
    public void bindItemHolder(BaseViewHolder<HCNotifyMessage> holder, int position) {
        holder.itemView.requestLayout();
        holder.bind(getItem(position), position);
    }


    // Maps the notify message type to one of the holder view types
    @Override
    public int getItemType(int position) {
        HCNotifyMessage msg = getItem(position);
        // For example a type 14 message maps to view type 3 and is drawn by ResCheckHolder with
        // the locked icon, while type 15 also maps to 3 but hides the icon.
        if (70 == msg.type) {
            return 1;
        } else if (71 == msg.type) {
            return 4;
        } else if (11 == msg.type) {
            return 2;
        } else if (12 == msg.type
                || 14 == msg.type
                || 16 == msg.type
                || 15 == msg.type) {
            return 3;
        }
        // Unlisted types, such as 72 which CommentHolder checks, defer to the base class.
        return super.getItemType(position);
    }

    /**
     * Row with a fixed title, the message time, an optional status icon and the message body
     * rendered as HTML.
     */
    private class ResCheckHolder extends BaseViewHolder<HCNotifyMessage> {
        private TextView titleView;
        private TextView nicknameView;
        private ImageView actionView;
        private TextView timeView;

        public ResCheckHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.name);
            titleView = (TextView) itemView.findViewById(R.id.tv_nickname);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            actionView = (ImageView) itemView.findViewById(R.id.iv_action);
        }

        @Override
        public void bind(HCNotifyMessage item, int position) {
            super.bind(item, position);
            // The title is the same string for every message type this holder serves.
            titleView.setText(R.string.admin_qj);
            timeView.setText(DateUtils.getTimestampString(new Date(item.message.getMsgTime())));
            // Only types 14 and 12 show an icon; 15 and 16 make it INVISIBLE, which keeps its
            // space in the row and also hides an icon left over from a previous bind.
            if (14 == item.type) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setImageResource(R.drawable.mine_msg_locked);
            } else if (12 == item.type) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setImageResource(R.drawable.mine_msg_unpassed);
            } else {
                actionView.setVisibility(View.INVISIBLE);
            }
            // The cast requires the body to be a TextMessageBody; its text is parsed as HTML
            // markup, not shown verbatim.
            String msg = ((TextMessageBody) item.message.getBody()).getMessage();
            // The Html.fromHtml overload with a flags argument exists from API 24; older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nicknameView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
            } else {
                nicknameView.setText(Html.fromHtml(msg));
            }
        }
    }

    /**
     * Row for a user who followed the current user: name, avatar, verified mark, and a follow
     * button while that user is not yet a contact.
     */
    private class AddFellowHolder extends BaseViewHolder<HCNotifyMessage> {
        private CircleImageView avatarView;
        private TextView nameView;
        private ImageView markView;
        private TextView actionText;
        private TextView actionButton;
        /**
         * User id of the most recent bind; a profile callback that arrives after the holder was
         * rebound to another user sees a different value and does nothing.
         */
        private String boundUserId;

        public AddFellowHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            actionButton = (TextView) itemView.findViewById(R.id.btn_action);
            actionText = (TextView) itemView.findViewById(R.id.tv_action);
        }

        @Override
        public void bind(HCNotifyMessage item, int position) {
            super.bind(item, position);
            // Id, name and avatar come from message attributes rUid, n and a, each defaulting to
            // an empty string, and are shown until a profile replaces them.
            final String userId = item.message.getStringAttribute("rUid", "");
            boundUserId = userId;
            String nickname = item.message.getStringAttribute("n", "");
            String avatar = item.message.getStringAttribute("a", "");
            nameView.setText(nickname);
            actionText.setText(R.string.follow_you);
            // Reset first because the code below only ever turns the mark on, and the recycled
            // view may still show the previous row's mark.
            markView.setVisibility(View.GONE);
            requestManager.load(avatar).placeholder(R.drawable.default_avatar).into(avatarView);
            // Follow button is shown only for users absent from the contacts map; otherwise it is
            // INVISIBLE so the layout keeps its space. Its click always reports position 0, not
            // the adapter position.
            if (!followedUsers.containsKey(userId)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setSelected(false);
                actionButton.setTextColor(0xffef2368);
                actionButton.setText(R.string.profile_follow);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFollow(userId, 0);
                    }
                });
            } else {
                actionButton.setVisibility(View.INVISIBLE);
            }
            // The returned result carries any profile available now; the callback handles one
            // delivered later.
            ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile userProfile, String userId2) {
                    // Compares this bind's captured id with the holder's latest one; if the row
                    // was rebound from user A to user B, A's late callback returns here and B's
                    // data stays.
                    if (!userId.equals(boundUserId)) {
                        return;
                    }
                    nameView.setText(userProfile.getDisplayName());
                    requestManager.load(userProfile.getAvatar())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.default_avatar)
                            .into(avatarView);
                    if (userProfile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProfileError(String error) {

                }
            });
            // A profile available right away overrides the attribute name and avatar; with none,
            // the attribute values stay on screen.
            if (result.profile != null) {
                nameView.setText(result.profile.getDisplayName());
                requestManager.load(result.profile.getAvatar())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.default_avatar)
                        .into(avatarView);
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }
            // Opens the profile of the captured userId; a null intent from ProfileIntents means
            // nothing is started.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ProfileIntents.createProfileIntent((Activity) mContext, userId, 0);
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Row for likes on a resource grouped in a LocalLikeMsg: one liker shows their avatar and
     * name, several likers show a joined name list with the avatar hidden.
     */
    public class LikeHolder extends BaseViewHolder<HCNotifyMessage> {
        private TextView timeView;
        private TextView actionView;
        private final CheckBox likeCheckBox;
        TextView nicknameView;
        ImageView avatarView;
        ImageView markView;
        TextView resView;
        private String boundUserId;

        public LikeHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            resView = (TextView) itemView.findViewById(R.id.tv_res);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            actionView = (TextView) itemView.findViewById(R.id.tv_action);
            likeCheckBox = (CheckBox) itemView.findViewById(R.id.cb_res_like);
        }

        @Override
        public void bind(HCNotifyMessage item, int position) {
            super.bind(item, position);
            LocalLikeMsg likeMsg = item.likeMsg;
            final String userId;
            actionView.setText(R.string.liked_you_video);
            markView.setVisibility(View.GONE);
            // The first message of the group supplies the time, resource name and click target for
            // the whole row.
            final EMMessage msg = item.likeMsg.msgList.get(0);
            if (likeMsg.getUserCount() == 1) {
                userId = likeMsg.getDisplayUser().get(0);
                boundUserId = userId;
                avatarView.setVisibility(View.VISIBLE);

                // Single-liker branch: same pattern as AddFellowHolder, with the callback gated on
                // boundUserId.
                ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(UserProfile userProfile, String userId) {
                        if (!userId.equals(boundUserId)) {
                            return;
                        }
                        nicknameView.setText(userProfile.getDisplayName());
                        requestManager.load(userProfile.getAvatar())
                                .placeholder(R.drawable.default_avatar)
                                .into(avatarView);
                        if (userProfile.isVerified()) {
                            markView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onProfileError(String error) {

                    }
                });

                // No profile yet: show the raw id and the default avatar, which also overwrites
                // whatever a previous bind left.
                if (result.profile == null) {
                    nicknameView.setText(userId);
                    avatarView.setImageResource(R.drawable.default_avatar);
                } else {
                    nicknameView.setText(result.profile.getDisplayName());
                    requestManager.load(result.profile.getAvatar())
                            .placeholder(R.drawable.default_avatar)
                            .into(avatarView);
                    if (result.profile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With several likers no single id is bound: clearing boundUserId makes any
                // pending single-user callback from an earlier bind fail its equals check, and a
                // null userId makes openProfile ignore avatar and name clicks.
                userId = null;
                boundUserId = null;
                avatarView.setVisibility(View.GONE);
                showUserNames(likeMsg.getDisplayUser(), likeMsg.getUserCount());
            }

            timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
            likeCheckBox.setVisibility(View.VISIBLE);
            // The resource name is attribute n of the first message.
            resView.setText(msg.getStringAttribute("n"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports attribute uid (empty when absent) and resId as a string; a missing
                    // resId becomes "0".
                    listener.onItemClick(msg.getStringAttribute("uid", ""), String.valueOf(msg.getIntAttribute("resId", 0)));
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
            nicknameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
        }

        /**
         * Does nothing for a null or empty id, so multi-liker rows never start a profile screen.
         */
        private void openProfile(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = ProfileIntents.createProfileIntent((Activity) mContext, userId, 0);
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            }
        }

        // Shows the comma-separated names of the likers followed by the total count
        private void showUserNames(List<String> displayUser, int userCount) {
            // Only profiles available immediately are used; the callbacks are empty, so a later
            // profile does not change this text until the row is bound again. Example: ids a and
            // b, only a has profile name Ann, count 5: text becomes Ann,b, and the label reads
            // Ann,b then 等5人.
            String text = "";
            for (String userId : displayUser) {
                ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(UserProfile userProfile, String userId) {

                    }

                    @Override
                    public void onProfileError(String error) {

                    }
                });
                if (result.profile == null) {
                    text = text + userId;
                    text = text + ",";
                } else {
                    text = text + result.profile.getDisplayName();
                    text = text + ",";
                }
            }
            // The substring drops the trailing comma added by the loop; the count comes from
            // getUserCount, not from the size of the list.
            nicknameView.setText(text.substring(0, text.length() - 1) + "等" + userCount + "人");
        }
    }

    /**
     * Row for a comment on a resource or a reply to one, chosen by whether attribute sm has text.
     */
    public class ResItemHolder extends BaseViewHolder<HCNotifyMessage> {
        private TextView timeView;
        private TextView actionView;
        private TextView commentView;
        private TextView nicknameView;
        private ImageView avatarView;
        private ImageView markView;
        private TextView resView;
        private TextView contentView;
        private String boundUserId;

        public ResItemHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            resView = (TextView) itemView.findViewById(R.id.tv_res);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            actionView = (TextView) itemView.findViewById(R.id.tv_action);
            commentView = (TextView) itemView.findViewById(R.id.tv_comment);
        }

        @Override
        public void bind(HCNotifyMessage item, int position) {
            super.bind(item, position);
            avatarView.setVisibility(View.VISIBLE);
            final EMMessage msg = item.message;
            // The raw rUid is shown as the nickname with the default avatar until a profile
            // replaces them, which also clears data left in a recycled row.
            final String userId = msg.getStringAttribute("rUid");
            boundUserId = userId;
            avatarView.setImageResource(R.drawable.default_avatar);
            nicknameView.setText(userId);
            markView.setVisibility(View.GONE);
            ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile userProfile, String userId) {
                    if (!userId.equals(boundUserId)) {
                        return;
                    }
                    nicknameView.setText(userProfile.getDisplayName());
                    requestManager.load(userProfile.getAvatar())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.default_avatar)
                            .into(avatarView);
                    if (userProfile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProfileError(String error) {

                }
            });

            if (result.profile != null) {
                nicknameView.setText(result.profile.getDisplayName());
                requestManager.load(result.profile.getAvatar())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.default_avatar)
                        .into(avatarView);
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }

            // With sm present the row reads as a reply: the comment line shows sm, the content
            // line shows m and the resource name is hidden; otherwise m is the comment and
            // resource name n is shown. Both branches set both visibilities because a recycled row
            // may come from either case.
            if (!TextUtils.isEmpty(msg.getStringAttribute("sm"))) {
                actionView.setText(R.string.response_you);
                commentView.setText(msg.getStringAttribute("sm"));
                contentView.setVisibility(View.VISIBLE);
                resView.setVisibility(View.GONE);
                contentView.setText(msg.getStringAttribute("m"));
            } else {
                actionView.setText(R.string.comment_your_video);
                commentView.setText(msg.getStringAttribute("m"));
                contentView.setVisibility(View.GONE);
                resView.setVisibility(View.VISIBLE);
                resView.setText(msg.getStringAttribute("n"));
            }

            timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(msg.getStringAttribute("uid", ""), String.valueOf(msg.getIntAttribute("resId", 0)));
                }
            });
            // Avatar and nickname clicks open the profile of rUid, while the item click reports
            // uid and resId to the listener.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
            nicknameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
        }

        /**
         * Same guard as in LikeHolder: a null or empty id is ignored, and the Activity cast needs
         * an Activity context.
         */
        private void openProfile(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = ProfileIntents.createProfileIntent((Activity) mContext, userId, 0);
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Fallback row for comment messages and every view type not handled above; type 72 switches
     * the action text to praise_your_comment and shows the like box.
     */
    public class CommentHolder extends BaseViewHolder<HCNotifyMessage> {
        private TextView timeView;
        private TextView actionView;
        private TextView messageView;
        private final CheckBox likeCheckBox;
        private TextView nicknameView;
        private ImageView avatarView;
        private ImageView markView;
        private RelativeLayout commentLayout;
        /**
         * Action text and like box visibility as inflated, read in the constructor before any bind
         * can change them, so non-72 rows can restore them.
         */
        private final CharSequence defaultActionText;
        private final int defaultLikeVisibility;
        private String boundUserId;

        public CommentHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            actionView = (TextView) itemView.findViewById(R.id.tv_action);
            likeCheckBox = (CheckBox) itemView.findViewById(R.id.cb_res_like);
            commentLayout = (RelativeLayout) itemView.findViewById(R.id.comment_layout);
            defaultActionText = actionView.getText();
            defaultLikeVisibility = likeCheckBox.getVisibility();
        }

        @Override
        public void bind(HCNotifyMessage item, int position) {
            super.bind(item, position);
            avatarView.setVisibility(View.VISIBLE);
            markView.setVisibility(View.GONE);
            final EMMessage msg = item.message;
            // Same pattern as ResItemHolder: show the raw id and the default avatar first, apply
            // an immediate profile, and let a later callback update the row only while this rUid
            // is still bound.
            final String userId = msg.getStringAttribute("rUid");
            boundUserId = userId;
            avatarView.setImageResource(R.drawable.default_avatar);
            nicknameView.setText(userId);
            ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile userProfile, String userId) {
                    if (!userId.equals(boundUserId)) {
                        return;
                    }
                    nicknameView.setText(userProfile.getDisplayName());
                    requestManager.load(userProfile.getAvatar())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.default_avatar)
                            .into(avatarView);
                    if (userProfile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProfileError(String error) {

                }
            });

            if (result.profile != null) {
                nicknameView.setText(result.profile.getDisplayName());
                requestManager.load(result.profile.getAvatar())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.default_avatar)
                        .into(avatarView);
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }
            // Only type 72 changes the action text and shows the like box. For other types this
            // bind restores both to the layout's original state.
            if (item.type == 72) {
                actionView.setText(R.string.praise_your_comment);
                likeCheckBox.setVisibility(View.VISIBLE);
            } else {
                actionView.setText(defaultActionText);
                likeCheckBox.setVisibility(defaultLikeVisibility);
            }
            timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
            // The message text is attribute m for both the default and the type 72 rows.
            messageView.setText(msg.getStringAttribute("m"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(msg.getStringAttribute("uid", ""), String.valueOf(msg.getIntAttribute("resId", 0)));
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
            nicknameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(userId);
                }
            });
        }

        private void openProfile(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = ProfileIntents.createProfileIntent((Activity) mContext, userId, 0);
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Callbacks to the adapter's owner: onFollow comes from the follow button with pos always 0,
     * and onItemClick comes from row clicks with uid and resId read from the message, resId passed
     * as a string.
     */
    public interface ActionListener {
        void onFollow(String userId, int pos);

        void onItemClick(String userId, String resId);
    }
}
