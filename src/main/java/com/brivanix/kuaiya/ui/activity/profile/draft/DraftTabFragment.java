/*
 * Supplies the two draft-box tabs, titled by the two string ids in the same order. The first is an
 * ActingFragment in acting type 3 and the second is a DraftProjectFragment listing local draft
 * projects.
 */
package com.brivanix.kuaiya.ui.activity.profile.draft;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.main.ActingFragment;
import com.brivanix.kuaiya.ui.activity.main.TabFragment;
import com.brivanix.kuaiya.ui.activity.profile.review.my.DraftProjectFragment;

import java.util.ArrayList;
import java.util.List;

public class DraftTabFragment extends TabFragment {
  @Override
  protected int[] getPageIds() {
    return new int[]{R.string.my_draft_acting, R.string.my_draft_review};

  }

  @Override
  protected List<Fragment> getFragments() {
    List<Fragment> fragments = new ArrayList<>();
    Bundle argument = new Bundle();
    // Only the acting type is passed here, with no user id, unlike the acting and praise pages.
    argument.putInt("key_acting_type", 3);
    fragments.add(ActingFragment.newInstance(argument));
    fragments.add(new DraftProjectFragment());
    return fragments;
  }

}
