/*
 * Shows one of the current user's published videos. bind reads the remote model from the
 * VideoSource and fills the shared base card with its thumbnail, name and duration. It then shows
 * the like and watch counts. Tapping the like area both notifies the listener and toggles the like
 * on the clap icon and count view. The more icon reports child type 3.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoSource;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.base.MyBaseReviewCard;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;

/**
 * 己发布的视频
 */
public class MyPublishedReviewCard extends FrameLayout {

    private MyBaseReviewCard baseCard;
    private View praiseLayout;
    private ClapImageView clapView;
    private TextView praiseNumView;
    private TextView watchNumView;
    private ImageView moreView;

    public MyPublishedReviewCard(Context context) {
        this(context, null);
    }

    public MyPublishedReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPublishedReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_my_published_review_card, this);
        baseCard = (MyBaseReviewCard) findViewById(R.id.base_reviewcard);
        praiseLayout = findViewById(R.id.layout_praise);
        clapView = (ClapImageView) findViewById(R.id.imageview_praise);
        praiseNumView = (TextView) findViewById(R.id.textview_praise_num);
        watchNumView = (TextView) findViewById(R.id.textview_watch_num);
        moreView = (ImageView) findViewById(R.id.imageview_more);
        // The more icon is made visible once here, at inflation, and bind does not change it.
        moreView.setVisibility(View.VISIBLE);
    }

    public void bind(final VideoSource videoSource, final int position, final ItemChildListener listener, RequestManager imageLoader) {
        final RecommendModel model = videoSource.remote;
        baseCard.bind(listener, position, model.thumbnailUrl, model.name, model.duration, imageLoader);

        // isSpecial drives both the clap icon style and the count's selected state, so the two
        // start out consistent for each bound item.
        clapView.setClapStyle(1, model.isSpecial);
        praiseNumView.setSelected(model.isSpecial);
        praiseNumView.setText(model.getSubCountText());
        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told with child type 1 before the like is toggled.
                // OtherReviewCard, by contrast, toggles without notifying the listener.
                listener.onItemChildClick(position, 1, praiseLayout);
                VideoActions.toggleLike(getContext(), model, clapView, praiseNumView);
            }
        });

        // The watch text comes from getWeightText, while the like count uses getSubCountText.
        watchNumView.setText(model.getWeightText());

        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChildClick(position, 3, moreView);
            }
        });
    }
}
