/*
 * Hosts two tabs, recommend and follow, backed by a DiscoverFragment and a FollowFragment. Both
 * are created on first use and then reused, so getFragments, the completion callback and the
 * current tab name all refer to the same two instances. Completion events go to both children, and
 * hidden-state changes go to the current child.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseRecommendFragment;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.CompletionListener;

import java.util.ArrayList;
import java.util.List;

public class VideoTabFragment extends TabFragment implements CompletionListener {
    private DiscoverFragment discoverFragment;
    private FollowFragment followFragment;

    @Override
    protected int[] getPageIds() {
        // The title order must match the order in getFragments: index 0 is recommend and index 1
        // is follow.
        return new int[]{R.string.tab_recommend, R.string.tab_follow};
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(getDiscoverFragment());
        fragments.add(getFollowFragment());
        return fragments;
    }

    private BaseRecommendFragment getDiscoverFragment() {
        if (discoverFragment == null) {
            discoverFragment = new DiscoverFragment();
        }
        return discoverFragment;
    }

    private BaseRecommendFragment getFollowFragment() {
        if (followFragment == null) {
            followFragment = new FollowFragment();
        }
        return followFragment;
    }

    /**
     * Position 0 reports DiscoverFragment's simple name, and any other position reports
     * FollowFragment's.
     */
    public String getCurrentTabName() {
        return (getCurrentPosition() == 0 ? DiscoverFragment.class.getSimpleName() : FollowFragment.class
                .getSimpleName());
    }

    @Override
    public void onCompleted() {
        // Both children are notified regardless of which tab is showing.
        getFollowFragment().onCompleted();
        getDiscoverFragment().onCompleted();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        getCurrentFragment().onHiddenChanged(hidden);
    }
}
