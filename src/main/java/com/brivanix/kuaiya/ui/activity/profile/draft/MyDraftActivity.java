/*
 * Shows the draft box screen, giving FragmentWrapperActivity the draft-box title and a
 * DraftTabFragment as its content.
 */
package com.brivanix.kuaiya.ui.activity.profile.draft;

import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

public class MyDraftActivity extends FragmentWrapperActivity {
  @Override
  protected String getTitleText() {
    return getString(R.string.draft_box);
  }

  @Override
  protected Fragment createContentFragment() {
    return new DraftTabFragment();
  }

}
