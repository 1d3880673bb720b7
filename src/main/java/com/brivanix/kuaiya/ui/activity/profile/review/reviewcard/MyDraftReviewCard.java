/*
 * Shows one local draft row. bind fills the shared base card from the draft's cover path and title
 * with zero duration. It then sets the error text and the click reports from the project's status.
 * Clicks go back to the adapter's ItemChildListener as child-type codes with the row's position.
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
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.base.MyBaseReviewCard;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;

/**
 * 草稿视频。
 */
public class MyDraftReviewCard extends FrameLayout{


    private MyBaseReviewCard baseCard;
    private TextView timeView;
    private TextView errorView;
    private ImageView moreView;
    /**
     * Set on each bind and read when the error text is clicked, so the reported child type follows
     * the most recent bind.
     */
    private boolean canRetry;
    public MyDraftReviewCard(Context context) {
        this(context, null);
    }

    public MyDraftReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyDraftReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_my_draft_review_card, this);
        baseCard = (MyBaseReviewCard) findViewById(R.id.base_reviewcard);
        timeView = (TextView) findViewById(R.id.textview_time);
        errorView = (TextView) findViewById(R.id.textview_error);
        moreView = (ImageView) findViewById(R.id.imageview_more);
    }

    public void bind(final VideoSource videoSource, final int position, final ItemChildListener listener, RequestManager imageLoader) {
        ProjectBase projectBase = videoSource.localProject;
        baseCard.bind(listener, position, projectBase.coverPath, projectBase.title, 0, imageLoader);

        // Status 3 shows the re-record text and reports child type 5 on click. Every other status
        // shows the retry text and reports 4.
        if (projectBase.status == 3) {
            canRetry = false;
            errorView.setText(R.string.my_draft_re_record);
        } else {
            canRetry = true;
            errorView.setText(R.string.upload_retry);
        }
        // Listeners are replaced on every bind so that a reused card reports its current position.
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChildClick(position, canRetry ? 4 : 5, errorView);
            }
        });
        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more icon always reports child type 3.
                listener.onItemChildClick(position, 3, moreView);
            }
        });
    }
}
