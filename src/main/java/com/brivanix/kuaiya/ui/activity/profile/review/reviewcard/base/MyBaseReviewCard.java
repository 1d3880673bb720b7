/*
 * A card that inflates a thumbnail, duration and title layout into itself and fills it for one
 * item on each bind. The child views are looked up once during construction, so bind can run only
 * after a constructor has finished. bind loads the thumbnail through the supplied Glide request
 * manager, sets the title and duration, and makes a click anywhere on the card report the bound
 * position to the listener.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.util.FileUtils;

public class MyBaseReviewCard extends RelativeLayout {
    protected ImageView thumbView;
    protected TextView durationView;
    protected TextView titleView;

    public MyBaseReviewCard(Context context) {
        this(context, null);
    }

    public MyBaseReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain into this one, so the layout is inflated once per instance
     * whichever constructor creates the card.
     */
    public MyBaseReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_my_base_review_card, this);

        thumbView = (ImageView) findViewById(R.id.imageview_thumb);
        durationView = (TextView) findViewById(R.id.textview_duration);
        titleView = (TextView) findViewById(R.id.textview_title);
    }

    /**
     * The click listener is replaced on every bind, so a recycled card reports the position of its
     * latest bind; the group position passed on is always 0.
     */
    public void bind(final ItemChildListener listener, final int position,
                     String file, String title, int duration, RequestManager glide) {
        loadThumbnail(file, glide);

        setTitle(title);

        setDuration(duration);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChildClick(position, 0, MyBaseReviewCard.this);
            }
        });
    }

    private void loadThumbnail(String file, RequestManager glide) {
        glide.load(file).placeholder(R.color.gray_e5e5e5).into(thumbView);
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }


    /**
     * Zero or negative durations clear the text instead of formatting a zero, which also wipes a
     * value left over from an earlier bind of a reused card.
     */
    private void setDuration(int duration) {
        if (duration > 0) {
            durationView.setText(FileUtils.formatDuration(duration));
        } else {
            durationView.setText("");
        }
    }
}
