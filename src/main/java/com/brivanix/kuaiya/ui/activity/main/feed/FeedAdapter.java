/*
 * Adapter for feed rows. Each item's getViewType picks a holder, and each holder binds its own
 * card view with the values that card needs. These include the shared click callback, player
 * manager, profile manager, source page name and Glide RequestManager. View types 0 to 5 and 7 map
 * to the review, recommended review, follow review, hot user, recommended acting, follow acting
 * and short video cards. The hot user holder shows three users from a VideoGroup and opens the hot
 * user list or a profile. It also sends a follow request that refreshes its row on success.
 */
package com.brivanix.kuaiya.ui.activity.main.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.data.video.VideoGroup;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.QjHotUserActivity;
import com.brivanix.kuaiya.ui.view.actingcard.FollowActingCardView;
import com.brivanix.kuaiya.ui.view.actingcard.RecActingCardView;
import com.brivanix.kuaiya.ui.view.hotuser.ReviewHotUserView;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.ui.view.reviewcard.FollowReviewCardView;
import com.brivanix.kuaiya.ui.view.reviewcard.RecReviewCardView;
import com.brivanix.kuaiya.ui.view.reviewcard.RecShortVideoCardView;
import com.brivanix.kuaiya.ui.view.reviewcard.ReviewCardView;
import com.brivanix.kuaiya.util.VideoPlayerManager;

public class FeedAdapter extends HeaderFooterAdapter<ViewTypeItem> {
    private RequestManager imageLoader;
    private ProfileManager profileManager;
    private ItemChildListener callback;
    private VideoPlayerManager playerManager;
    private String fromPage;

    public FeedAdapter(Context context, VideoPlayerManager playerManager, ItemChildListener callback, String fromPage,
                       RequestManager imageLoader) {
        super(context);
        this.playerManager = playerManager;
        this.callback = callback;
        // One ProfileManager, built with null, is made per adapter and shared by every holder that
        // takes one.
        profileManager = new ProfileManager(null);
        this.fromPage = fromPage;
        this.imageLoader = imageLoader;
    }

    @Override
    public BaseViewHolder<ViewTypeItem> createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        // View type 6, or any value outside 0 to 5 and 7, has no case here and returns a null
        // holder.
        switch (viewType) {
            case 0:
                holder = new ReviewHolder(new ReviewCardView(context));
                break;
            case 1:
                holder = new RecReviewHolder(new RecReviewCardView(context));
                break;
            case 2:
                holder = new FollowReviewHolder(new FollowReviewCardView(context));
                break;
            case 3:
                holder = new HotUserHolder(LayoutInflater.from(context).inflate(R.layout.layout_review_hotuser,
                        parent, false));
                break;
            case 4:
                holder = new RecActingHolder(new RecActingCardView(context));
                break;
            case 5:
                holder = new FollowActingHolder(new FollowActingCardView(context));
                break;
            case 7:
                holder = new ShortVideoHolder(new RecShortVideoCardView(context));
                break;
        }
        return holder;
    }

    @Override
    public void bindItemHolder(BaseViewHolder<ViewTypeItem> viewHolder, int position) {
        viewHolder.bind(getItem(position), position);
    }

    @Override
    public int getItemType(int position) {
        // The row type comes from the item itself, as set through setViewType when the feed was
        // parsed.
        ViewTypeItem viewTypeItem = getItem(position);

        return viewTypeItem.getViewType();
    }

    public class HotUserHolder extends BaseViewHolder<ViewTypeItem> {
        /**
         * Holds three views, matching HomeFragment, which adds the row only when at least three
         * users are parsed.
         */
        private ReviewHotUserView[] hotUserViews;

        private HotUserHolder(View itemView) {
            super(itemView);
            hotUserViews = new ReviewHotUserView[3];
            hotUserViews[0] = (ReviewHotUserView) itemView.findViewById(R.id.hotuser_one);
            hotUserViews[1] = (ReviewHotUserView) itemView.findViewById(R.id.hotuser_two);
            hotUserViews[2] = (ReviewHotUserView) itemView.findViewById(R.id.hotuser_three);
            itemView.findViewById(R.id.layout_more).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, QjHotUserActivity.class));
                }
            });
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            VideoGroup videoGroup = (VideoGroup) item;
            // Binds the group's first three users. A new listener is set on every bind, so follow
            // clicks use the position of the current binding.
            for (int i = 0; i < 3; i++) {
                final ReviewHotUserView hotUserView = hotUserViews[i];
                hotUserView.bindData(videoGroup.getItem(i), i);
                hotUserView.setOnHotUserListener(new ReviewHotUserView.OnHotUserListener() {

                    @Override
                    public void onFollowClick(UserPlaceBean userPlaceBean) {
                        followHotUser(userPlaceBean, position);
                    }

                    @Override
                    public void onProfileClick(UserPlaceBean userPlaceBean) {
                        Intent intent = ProfileIntents.createProfileIntent((Activity) context,
                                userPlaceBean.userId, userPlaceBean);
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        private void followHotUser(final UserPlaceBean userPlaceBean, final int position) {
            // The follow request is sent only when checkLoginOrPrompt(true) returns true.
            if (ChatMessageManager.getInstance(context).checkLoginOrPrompt(true)) {
                UserApi.addFriend(context, userPlaceBean.userId, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        // position is treated as a data index, so the header count is added to
                        // refresh the right adapter row. For example, with one header, item 2
                        // refreshes row 3.
                        notifyItemChanged(position + getHeaderCount());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, R.string.easemod_net_error_conn_and_retry,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public class ReviewHolder extends BaseViewHolder<ViewTypeItem> {

        private ReviewHolder(ReviewCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            ReviewCardView reviewCardView = (ReviewCardView) itemView;
            // The review, recommended review and follow review cards all get the header count and
            // the profile manager.
            reviewCardView.bindData(item, position, getHeaderCount(), callback, playerManager, profileManager, fromPage,
                    imageLoader);
        }

    }

    public class RecReviewHolder extends BaseViewHolder<ViewTypeItem> {

        private RecReviewHolder(RecReviewCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            RecReviewCardView reviewCardView = (RecReviewCardView) itemView;
            reviewCardView.bindData(item, position, getHeaderCount(), callback, playerManager, profileManager, fromPage,
                    imageLoader);
        }

    }

    public class ShortVideoHolder extends BaseViewHolder<ViewTypeItem> {

        private ShortVideoHolder(RecShortVideoCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            RecShortVideoCardView reviewCardView = (RecShortVideoCardView) itemView;
            // The short video card gets the header count and player manager but no profile
            // manager.
            reviewCardView.bindData(item, position, getHeaderCount(), callback, playerManager, fromPage, imageLoader);
        }

    }

    public class FollowReviewHolder extends BaseViewHolder<ViewTypeItem> {

        private FollowReviewHolder(FollowReviewCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            FollowReviewCardView reviewCardView = (FollowReviewCardView) itemView;
            reviewCardView.bindData(item, position, getHeaderCount(), callback, playerManager, profileManager, fromPage,
                    imageLoader);
        }

    }

    public class RecActingHolder extends BaseViewHolder<ViewTypeItem> {

        private RecActingHolder(RecActingCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            RecActingCardView actingCardView = (RecActingCardView) itemView;
            // The acting cards get no header count, player manager or page name, and each orders
            // its arguments differently.
            actingCardView.bindData(item, profileManager, position, callback, imageLoader);
        }

    }

    public class FollowActingHolder extends BaseViewHolder<ViewTypeItem> {

        private FollowActingHolder(FollowActingCardView itemView) {
            super(itemView);
        }

        @Override
        public void bind(ViewTypeItem item, int position) {
            FollowActingCardView actingCardView = (FollowActingCardView) itemView;
            actingCardView.bindData(item, position, callback, profileManager, imageLoader);
        }

    }
}
