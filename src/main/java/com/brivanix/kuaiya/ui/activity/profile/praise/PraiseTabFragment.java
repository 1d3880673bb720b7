/*
 * Builds the two tabs of the praise screen. The first is an ActingFragment with acting type 4 for
 * the target user; the second is a PraiseListFragment, which reads the same user from the host
 * activity.
 */
package com.brivanix.kuaiya.ui.activity.profile.praise;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.main.ActingFragment;
import com.brivanix.kuaiya.ui.activity.main.TabFragment;
import com.brivanix.kuaiya.ui.activity.profile.praise.list.PraiseListFragment;

import java.util.ArrayList;
import java.util.List;

public class PraiseTabFragment extends TabFragment {
  @Override
  protected int[] getPageIds() {
    return new int[]{R.string.my_draft_acting, R.string.my_draft_review};

  }

  @Override
  protected List<Fragment> getFragments() {
    List<Fragment> fragments = new ArrayList<>();
    // The cast assumes PraiseActivity is the host; under any other activity it throws
    // ClassCastException.
    PraiseActivity activity = (PraiseActivity) getActivity();
    String userId = activity.getTargetUserId();

    Bundle argument = new Bundle();
    argument.putInt("key_acting_type", 4);
    argument.putString("key_user_id", userId);
    fragments.add(ActingFragment.newInstance(argument));
    fragments.add(new PraiseListFragment());
    return fragments;
  }

}
