/*
 * Shows danmaku entries in a recycler adapter with header and footer support, each entry as either
 * a plain comment row or a reply row. Data comes in through addData or addItem, is stored in the
 * inherited items list, is re-sorted by the current sortMode, and then every row is refreshed.
 * getItemType gives the reply type to entries that carry an author, and createItemHolder turns
 * that type into the matching holder. Each holder shows the sender id at once, fills in name,
 * avatar and verified mark from ProfileManager, and forwards taps to the ItemChildListener.
 */
package com.brivanix.kuaiya.ui.activity.videodetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DanmakuListAdapter extends HeaderFooterAdapter<DmDanmakuModel> {
    /**
     * Holds data alongside items: addData replaces it and addItem appends to it, while sortItems
     * and getData work only on items.
     */
    private List<DmDanmakuModel> danmakuList = new ArrayList();
    public boolean autoScroll = false;
    private Context viewContext;
    private RequestManager imageLoader;
    private ItemChildListener clickListener;
    private String currentUserId;
    /**
     * Chooses the order sortItems applies: 0 sorts by pool only, and any other value, including
     * the default 1, adds a second pass by sendTime.
     */
    private int sortMode = 1;

    private ProfileManager profileManager;

    /**
     * The context must be an Activity, because the avatar click handlers cast viewContext to
     * Activity; the Glide RequestManager is bound to this same context.
     */
    public DanmakuListAdapter(Context context, ProfileManager manager, ItemChildListener clickListener) {
        super(context);
        this.viewContext = context;
        profileManager = manager;
        this.imageLoader = Glide.with(viewContext);

        LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        currentUserId = loginUser == null ? "" : loginUser.userId;
        this.clickListener = clickListener;
    }

    @Override
    public List<DmDanmakuModel> getData() {
        // Returns the live items list rather than a copy, so changes the caller makes show up
        // after the next notify.
        return items;
    }

    @Override
    public void addData(List<DmDanmakuModel> list) {
        // After this assignment, danmakuList is the caller's own list object (a new empty list
        // when null is passed), so a later addItem appends into that list.
        if (danmakuList != list) {
            // Clears the list passed in the previous call, which danmakuList still points to,
            // unless the same list object is passed again.
            danmakuList.clear();
        }
        danmakuList = list != null ? list : new ArrayList<DmDanmakuModel>();

        if (list != null && !list.isEmpty()) {
            // Appends to what items already holds instead of replacing it; a null or empty list
            // still goes through the sort and refresh below.
            items.addAll(list);
        }
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Every single addition re-sorts the whole list and refreshes all rows, so a new entry appears
     * at its sorted place rather than at the end.
     */
    public void addItem(DmDanmakuModel dm) {
        danmakuList.add(dm);
        items.add(dm);
        sortItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemType(int position) {
        DmDanmakuModel dm = getItem(position);
        // Type 1 marks a reply, which is an entry with a non-null author, and createItemHolder
        // maps it to ReplyViewHolder; every other entry keeps the base type.
        return dm.author != null ? 1 : super.getItemType(position);
    }

    public void setSortMode(int sortMode) {
        // Re-sorts and refreshes only when the mode actually changes.
        if (this.sortMode != sortMode) {
            this.sortMode = sortMode;
            sortItems();
            notifyDataSetChanged();
        }
    }

    // Newest first; any other mode then re-sorts stably by sendTime, highest first.
    private void sortItems() {
        if (sortMode == 0) {
            Collections.sort(items, new DefaultSort());

        } else {
            // Collections.sort is stable, so the sendTime pass keeps the pool order among entries
            // with equal sendTime; two entries with sendTime 3 stay in descending pool order.
            Collections.sort(items, new DefaultSort());
            Collections.sort(items, new TimeSort());

        }
    }

    @Override
    public BaseViewHolder<DmDanmakuModel> createItemHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the reply layout, and any other type inflates the plain comment layout.
        return viewType == 1 ? new ReplyViewHolder(LayoutInflater.from(viewContext).inflate(R.layout.qj_detail_list_item_danmaku_reply, parent, false)) :
                new CommentViewHolder(LayoutInflater.from(viewContext).inflate(R.layout.dm_resource_list_item_danmaku, parent, false));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<DmDanmakuModel> holder, int position) {
        // Requests a fresh layout pass for the recycled row before rebinding, so it is measured
        // again for its new content.
        holder.itemView.requestLayout();
        holder.bind(getItem(position), position);
    }

    public class CommentViewHolder extends BaseViewHolder<DmDanmakuModel> {
        TextView praiseCountView;
        ImageView avatarView;
        ImageView markView;
        TextView nicknameView;
        TextView messageView;
        TextView timeView;
        private ImageView praiseIcon;
        private View praiseLayout;
        /**
         * Entry this holder currently shows, reassigned on every bind.
         */
        private DmDanmakuModel boundModel;

        public CommentViewHolder(View itemView) {
            super(itemView);

            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            praiseCountView = (TextView) itemView.findViewById(R.id.textview_praise_num);
            praiseIcon = (ImageView) itemView.findViewById(R.id.imageview_praise);
            praiseLayout = itemView.findViewById(R.id.layout_praise);
        }

        @Override
        public void bind(final DmDanmakuModel model, final int position) {
            super.bind(model, position);
            boundModel = model;

            // Resets name, avatar and mark to defaults first; without this, a recycled holder
            // would keep the previous sender's profile.
            nicknameView.setText(model.sender);
            avatarView.setImageResource(R.drawable.default_avatar);
            markView.setVisibility(View.GONE);

            ProfileManager.ProfileResult result = profileManager.fetchProfile(model.sender, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile profile, String userId) {
                    // The identity check drops a late profile for an entry that this holder no
                    // longer shows.
                    if (boundModel != model) {
                        return;
                    }
                    nicknameView.setText(profile.getDisplayName());
                    imageLoader.load(profile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_avatar).into(avatarView);
                    if (profile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProfileError(String error) {
                }
            });
            // fetchProfile may also return a profile right away in its result, and that profile is
            // applied here; if it returns none, the defaults stay unless the callback fills them
            // in later.
            if (result.profile != null) {
                nicknameView.setText(result.profile.getDisplayName());
                imageLoader.load(result.profile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_avatar).into(avatarView);
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }
            // pool must hold a decimal millisecond timestamp, because Long.parseLong throws
            // NumberFormatException on anything else, including null.
            timeView.setText(DateUtils.getTimestampString(new Date(Long.parseLong(model.pool))));
            // The count beside the praise icon is sendTime, the same field TimeSort orders by;
            // isSpecial sets the selected state of both the icon and the count.
            praiseCountView.setText(String.valueOf(model.sendTime));
            praiseIcon.setSelected(model.isSpecial);
            praiseCountView.setSelected(model.isSpecial);
            messageView.setText(EmojiHelper.toEmojiSpannable(viewContext, model.message));
            // Listeners keep the position from bind time. A message tap reports code 1 with
            // nicknameView and a praise tap reports code 0; neither sends anything when no
            // listener was given.
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DanmakuListAdapter.this.clickListener != null) {
                        DanmakuListAdapter.this.clickListener.onItemChildClick(position, 1, nicknameView);
                    }
                }
            });

            praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DanmakuListAdapter.this.clickListener != null) {
                        DanmakuListAdapter.this.clickListener.onItemChildClick(position, 0, praiseLayout);
                    }
                }
            });


            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null intent makes the tap do nothing.
                    Intent intent = ProfileIntents.createProfileIntent((Activity) viewContext, model.sender, 0);
                    if (intent != null) {
                        viewContext.startActivity(intent);
                    }
                }
            });

        }
    }

    public class ReplyViewHolder extends BaseViewHolder<DmDanmakuModel> {
        TextView nicknameView;
        TextView praiseCountView;
        ImageView avatarView;
        ImageView markView;
        TextView messageView;
        TextView timeView;
        TextView replyView;
        View replyLayout;
        private ImageView praiseIcon;
        private View praiseLayout;
        private DmDanmakuModel boundModel;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_avatar);
            markView = (ImageView) itemView.findViewById(R.id.iv_mark);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            praiseCountView = (TextView) itemView.findViewById(R.id.textview_praise_num);
            replyLayout = itemView.findViewById(R.id.ll_reply);
            replyView = (TextView) itemView.findViewById(R.id.tv_reply);
            praiseIcon = (ImageView) itemView.findViewById(R.id.imageview_praise);
            praiseLayout = itemView.findViewById(R.id.layout_praise);
        }

        @Override
        public void bind(final DmDanmakuModel model, final int position) {
            super.bind(model, position);
            // Same profile and recycling handling as CommentViewHolder, applied to the reply
            // layout.
            boundModel = model;

            avatarView.setImageResource(R.drawable.default_avatar);
            nicknameView.setText(model.sender);
            markView.setVisibility(View.GONE);

            ProfileManager.ProfileResult result = profileManager.fetchProfile(model.sender, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile profile, String userId) {
                    if (boundModel != model) {
                        return;
                    }
                    nicknameView.setText(profile.getDisplayName());
                    imageLoader.load(profile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_avatar).into(avatarView);
                    if (profile.isVerified()) {
                        markView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProfileError(String error) {
                }
            });
            if (result.profile != null) {
                nicknameView.setText(result.profile.getDisplayName());
                imageLoader.load(result.profile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_avatar).into(avatarView);
                if (result.profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }
            timeView.setText(DateUtils.getTimestampString(new Date(Long.parseLong(model.pool))));
            praiseCountView.setText(String.valueOf(model.sendTime));
            praiseCountView.setSelected(model.isSpecial);
            praiseIcon.setSelected(model.isSpecial);
            // model.author is non-null here, because only entries with an author get type 1. The
            // span starts at the first '@' in the formatted text, so this relies on the string
            // containing one; an indexOf result of -1 would make setSpan throw.
            String replyText = viewContext.getString(R.string.qj_detail_item_reply, model.author.userName);
            SpannableStringBuilder replySpannable = new SpannableStringBuilder();
            SpannableString ss = new SpannableString(replyText);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF33C5FF")), replyText.indexOf("@"), replyText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            replySpannable.append(ss);
            // The reply line is the coloured mention followed by this entry's own message, while
            // messageView shows the author's content instead.
            replySpannable.append(EmojiHelper.toEmojiSpannable(viewContext, model.message));
            replyView.setText(replySpannable);
            messageView.setText(EmojiHelper.toEmojiSpannable(viewContext, model.author.content));
            // In this layout a tap on the whole reply block, rather than on the message, reports
            // code 1.
            replyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DanmakuListAdapter.this.clickListener != null) {
                        DanmakuListAdapter.this.clickListener.onItemChildClick(position, 1, nicknameView);
                    }
                }
            });

            praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DanmakuListAdapter.this.clickListener != null) {
                        DanmakuListAdapter.this.clickListener.onItemChildClick(position, 0, praiseLayout);
                    }
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ProfileIntents.createProfileIntent((Activity) viewContext, model.sender, 0);
                    if (intent != null) {
                        viewContext.startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * Orders by the pool string, largest first, because the compareTo result is inverted; for
     * pools "1500" and "1400" the result is -1, so "1500" sorts ahead.
     */
    class DefaultSort implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTime((DmDanmakuModel) lhs, (DmDanmakuModel) rhs);
        }

        public int compareTime(DmDanmakuModel first, DmDanmakuModel second) {
            int i = 0;
            // If either entry is null, the pair counts as equal.
            if (first != null && second != null) {
                return first.pool.compareTo(second.pool)>0?-1:(first.pool.compareTo(second.pool)<0?1:0);
            }
            return i;
        }
    }

    /**
     * Orders by sendTime, highest first: comparing sendTime 5 with 2 gives 2 - 5 = -3, so the
     * entry with 5 comes first. A null on either side counts as equal.
     */
    class TimeSort implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePraise((DmDanmakuModel) lhs, (DmDanmakuModel) rhs);
        }

        public int comparePraise(DmDanmakuModel first, DmDanmakuModel second) {
            int i = 0;
            if (first != null && second != null) {
                i = second.sendTime - first.sendTime;
            }
            return i;
        }
    }
}
