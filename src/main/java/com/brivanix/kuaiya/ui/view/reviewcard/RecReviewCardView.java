/*
 * A recommendation-feed card made of a RecTopView header, fixed to the review icon and tip, above
 * a full ReviewCardView. Binding sets the header divider from the position and passes every
 * argument on to the inner card unchanged.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.VideoPlayerManager;

public class RecReviewCardView extends LinearLayout {
    private RecTopView topView;
    private ReviewCardView reviewCard;

    public RecReviewCardView(Context context) {
        this(context, null);
    }

    public RecReviewCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecReviewCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The tip and icon are set once here because this card type always shows the same header,
        // whatever item is bound.
        inflate(context, R.layout.view_rec_review_card, this);
        topView = (RecTopView) findViewById(R.id.rec_topview);
        topView.setIcon(R.drawable.ic_rec_top_review);
        topView.setTip(R.string.card_tip_review);
        reviewCard = (ReviewCardView) findViewById(R.id.reviewcard_view);
    }

    public void bindData(ViewTypeItem item, int position, int index, ItemChildListener actionListener,
            VideoPlayerManager videoPlayerManager, ProfileManager profileManager, String activityTag,
            RequestManager mRequestManager) {
        // The first row of the list has no divider above it; every later position keeps the header
        // divider visible.
        topView.setDividerHidden(position == 0);
        reviewCard.bindData(item, position, index, actionListener, videoPlayerManager, profileManager, activityTag,
                mRequestManager);
    }
}
