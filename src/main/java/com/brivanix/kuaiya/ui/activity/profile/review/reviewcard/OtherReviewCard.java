/*
 * Shows one video of another user. bind fills the shared base card from the model's thumbnail,
 * name and duration, sets the like icon and count from the model, and shows the watch count.
 * Tapping the like area calls VideoActions.toggleLike directly with the clap icon and count view.
 * The listener is only handed on to the base card.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.base.MyBaseReviewCard;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;

/**
 * 他人的某类型的视频
 */
public class OtherReviewCard extends FrameLayout {

    private MyBaseReviewCard baseCard;
    private View praiseLayout;
    private ClapImageView clapView;
    private TextView praiseNumView;
    private TextView watchNumView;

    public OtherReviewCard(Context context) {
        this(context, null);
    }

    public OtherReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OtherReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Subclasses such as MyPraiseReviewCard inherit this layout and these view lookups, because
     * every constructor chain ends here.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.view_other_review_card, this);
        baseCard = (MyBaseReviewCard) findViewById(R.id.base_reviewcard);
        praiseLayout = findViewById(R.id.layout_praise);
        clapView = (ClapImageView) findViewById(R.id.imageview_praise);
        praiseNumView = (TextView) findViewById(R.id.textview_praise_num);
        watchNumView = (TextView) findViewById(R.id.textview_watch_num);
    }

    public void bind(final RecommendModel model, final int position, final ItemChildListener listener, RequestManager imageLoader) {
        baseCard.bind(listener, position, model.thumbnailUrl, model.name, model.duration, imageLoader);

        // isSpecial sets both the clap style and the count's selected state, so the icon and the
        // count start out in agreement.
        clapView.setClapStyle(1, model.isSpecial);
        praiseNumView.setSelected(model.isSpecial);
        praiseNumView.setText(model.getSubCountText());
        praiseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model and views are captured at bind time, so the toggle acts on the item
                // most recently bound to this card.
                VideoActions.toggleLike(getContext(), model, clapView, praiseNumView);
            }
        });

        watchNumView.setText(model.getWeightText());
    }
}
