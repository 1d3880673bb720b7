/*
 * A recommendation-feed card for a short video, with a header, a player area, a duration label and
 * a title. The cover image is created in code and sized to the screen width at 16:9. Each bind
 * passes it, together with the player container and the info overlay, to the shared
 * VideoPlayerManager. Binding also switches off danmaku and sharing on that shared player, and
 * clicks on the top area go to the item listener with action code 11.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.VideoPlayerManager;

public class RecShortVideoCardView extends LinearLayout {
    private RecTopView topView;
    private View topLayout;
    private FrameLayout playerContainer;
    private View videoInfoLayout;
    private TextView durationView;
    private ImageView coverView;
    private TextView titleView;
    private ItemChildListener actionListener;

    public RecShortVideoCardView(Context context) {
        this(context, null);
    }

    public RecShortVideoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecShortVideoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_rec_shortvideo_card, this);
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic gives a 16:9 height; on a 1080-pixel-wide display this is 1080 * 9 /
        // 16 = 607, with the fraction dropped.
        int videoHeight = displayWidth * 9 / 16;
        topView = (RecTopView) findViewById(R.id.rec_topview);
        topView.setIcon(R.drawable.ic_rec_top_shortvideo);
        topView.setTip(R.string.card_tip_shortvideo);
        topLayout = findViewById(R.id.layout_top);
        playerContainer = (FrameLayout) findViewById(R.id.layout_videoplayer);
        videoInfoLayout = findViewById(R.id.layout_video_info);
        durationView = (TextView) findViewById(R.id.textview_duration);
        // The cover is not part of the inflated layout; it exists only to be handed to the player
        // manager on each bind, sized in RelativeLayout params.
        coverView = new ImageView(getContext());
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(displayWidth, videoHeight);
        coverView.setLayoutParams(coverParams);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        titleView = (TextView) findViewById(R.id.textview_title);
    }
    public void bindData(ViewTypeItem item, final int position, int index, ItemChildListener listener, VideoPlayerManager videoPlayerManager, String activityTag, RequestManager mRequestManager) {
        final RecommendModel model = (RecommendModel) item;
        // Stored in a field that the click listener reads at click time, so a rebound card reports
        // to the most recent listener, while the position is captured per bind.
        actionListener = listener;
        topView.setDividerHidden(position == 0);
        topLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onItemChildClick(position, 11, view);
            }
        });
        durationView.setText(FileUtils.formatDuration(model.duration));
        // Shows a gray color until the thumbnail arrives, which matters because the cover view is
        // reused across binds.
        mRequestManager.load(model.thumbnailUrl).placeholder(R.color.gray_EFEFEF).into(coverView);
        // The player slot is identified by position + index, for example position 3 with index 2
        // gives slot 5; unlike the review card, no danmaku layout is passed.
        videoPlayerManager.updateLayout(position + index, coverView, activityTag, playerContainer,
                videoInfoLayout, null);
        // These two calls change the player returned by the shared manager, not something owned by
        // this card, so they apply to whatever that player shows next.
        videoPlayerManager.getVideoPlayer().setDanmaKuShow(false);
        videoPlayerManager.getVideoPlayer().setShare(false);
        titleView.setText(model.name);
    }

}
