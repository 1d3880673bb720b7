/*
 * A liked-video row that adds nothing to OtherReviewCard. Its layout, bound fields and like toggle
 * are inherited unchanged, and its three constructors only chain to the parent's.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.reviewcard;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 已点赞的视频
 */
public class MyPraiseReviewCard extends OtherReviewCard {

    public MyPraiseReviewCard(Context context) {
        this(context, null);
    }

    public MyPraiseReviewCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPraiseReviewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
