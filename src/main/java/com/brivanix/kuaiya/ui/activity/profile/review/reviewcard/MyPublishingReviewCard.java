/*
 * Shows a video that is uploading or awaiting review, using either its local project or, once it
 * exists, its remote model. bind picks which source fills the base card. It then shows either the
 * upload progress with no more icon, or the waiting-for-review text with a more icon that reports
 * child type 3.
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
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;

/**
 * 上传中或待审核视频
 */
public class MyPublishingReviewCard extends FrameLayout {

    private MyBaseReviewCard baseCard;
    private TextView statusView;
    private ImageView moreView;

    public MyPublishingReviewCard(Context context) {
        this(context, null);
    }

    public MyPublishingReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPublishingReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_my_publishing_review_card, this);
        baseCard = (MyBaseReviewCard) findViewById(R.id.base_reviewcard);
        statusView = (TextView) findViewById(R.id.textview_status);
        moreView = (ImageView) findViewById(R.id.imageview_more);
    }

    public void bind(final VideoSource videoSource, final int position, final ItemChildListener listener, RequestManager imageLoader) {
        final RecommendModel remote = videoSource.remote;
        final ProjectBase projectBase = videoSource.localProject;
        // A video counts as uploading only when no remote model exists and the local status is 2.
        // Because of short-circuiting, localProject is read only when remote is null.
        boolean uploading = remote == null && projectBase.status == 2;

        if (remote == null) {
            // Without a remote model, the local cover and title are used with duration 0.
            baseCard.bind(listener, position, projectBase.coverPath, projectBase.title, 0, imageLoader);
        } else {
            baseCard.bind(listener, position, remote.thumbnailUrl, remote.name, remote.duration, imageLoader);
        }

        if (uploading) {
            // Progress is truncated to an int before the percent sign is added, so 42.7 becomes
            // "42%".
            statusView.setText(getResources().getString(R.string.uploading, (int) videoSource.localProject.progress + "%"));
            moreView.setVisibility(View.GONE);
        } else {
            statusView.setText(R.string.waiting_check);
            moreView.setVisibility(View.VISIBLE);

            // Reassigned on each bind so that a reused card reports its current position. The
            // uploading branch leaves any older listener in place but hides the icon.
            moreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemChildClick(position, 3, moreView);
                }
            });
        }
    }
}
