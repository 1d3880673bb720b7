package com.brivanix.kuaiya.ui.activity.profile.review.my;

import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

public class MyReviewActivity extends FragmentWrapperActivity {
  @Override
  protected String getTitleText() {
    return getString(R.string.my_review_video);
  }

  @Override
  protected Fragment createContentFragment() {
    return new MyReviewFragment();
  }
}
