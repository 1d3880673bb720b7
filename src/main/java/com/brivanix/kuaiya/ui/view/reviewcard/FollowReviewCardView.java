/*
 * Wraps a ReviewCardView beneath a header row that holds the author's avatar, nick and relative
 * post time. Binding follows a fixed order. It hides the inner card's own author views, lets the
 * inner card bind the item, and then asks the inner card to load the author into this header's
 * views. The inner card's profile manager and title tag are set during its bind, and the author
 * lookup depends on both.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.VideoPlayerManager;

public class FollowReviewCardView extends LinearLayout {
    private TextView nickView;
    private TextView timeView;
    private CircleImageView avatarView;
    private ReviewCardView reviewCard;

    public FollowReviewCardView(Context context) {
        this(context,null);
    }

    public FollowReviewCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowReviewCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        inflate(context, R.layout.view_follow_review_card, this);
        avatarView = (CircleImageView) findViewById(R.id.imageview_follow_avatar);
        nickView = (TextView) findViewById(R.id.textview_follow_nick);
        timeView = (TextView) findViewById(R.id.textview_follow_time);
        reviewCard = (ReviewCardView) findViewById(R.id.reviewcard_view);
        // Converts 24 dp to pixels and applies it as bottom padding to the inner card's bottom
        // row, leaving its other paddings as they are.
        reviewCard.setBottomPadding(24);
    }

    public void bindData(ViewTypeItem item, int position, int index, ItemChildListener actionListener, VideoPlayerManager videoPlayerManager, ProfileManager profileManager, String activityTag, RequestManager mRequestManager) {
        RecommendModel model = (RecommendModel) item;
        timeView.setText(FileUtils.formatRelativeTime(model.date));
        // Must run before the inner bindData: once authorHidden is set, bindData skips filling the
        // card's own avatar and nick, which stay invisible but still take up space.
        reviewCard.hideAuthor();
        reviewCard.bindData(item, position, index, actionListener, videoPlayerManager, profileManager, activityTag,
                mRequestManager);
        // Runs after the inner bindData, which sets the card's profileManager and tags its title
        // with model.userId; on a first bind, calling this earlier would find profileManager still
        // null.
        reviewCard.bindAuthor(model, avatarView, nickView, position, mRequestManager);
    }
}
