/*
 * Opens a screen listing another user's videos: start puts the user id into the launching intent,
 * and createContentFragment passes all of that intent's extras to a new OtherReviewFragment as its
 * arguments, where the fragment reads the id back.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.other;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

/**
 * 他人的某类型的视频列表
 */
public class OtherReviewActivity extends FragmentWrapperActivity {

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, OtherReviewActivity.class);
        // The key "userId" must match the one OtherReviewFragment reads from its arguments.
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.his_review_video);
    }

    @Override
    protected Fragment createContentFragment() {
        OtherReviewFragment fragment = new OtherReviewFragment();
        Intent intent = getIntent();
        if (intent != null) {
            fragment.setArguments(intent.getExtras());
        }
        return (fragment);
    }
}
