/*
 * Hosts the bottom tab bar and an action button, and forwards tab changes from the bar to the host
 * activity when that activity implements the tab listener interface. onAttach captures the
 * listener, onCreateView inflates the layout, onViewCreated wires the button and the bar, and
 * onActivityCreated then applies the stored tab index. For that reason setSelectedTab must run
 * before the activity is created if it is to choose the starting tab.
 */
package com.brivanix.kuaiya.fgmt;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.badge.event.BadgeCallback;
import com.brivanix.kuaiya.badge.event.BadgeInfo;
import com.brivanix.kuaiya.es.ActivityGuard;
import com.brivanix.kuaiya.recordtool.activity.DmSelectVideoActivity;
import com.brivanix.kuaiya.view.DmTabBar;

public class BottomTabFragment extends Fragment implements DmTabBar.TabChangeListener {

    public interface TabSelectionListener extends DmTabBar.TabChangeListener {

    }

    private DmTabBar tabBar;
    private DmTabBar.TabChangeListener tabChangeListener;

    private View rootView;
    private int currentTab = 0;
    /**
     * The dot is inflated from a ViewStub on the first update. Inflating removes the stub, so on
     * later updates findViewById returns null and the dot is read back from the tag of the third
     * tab's view. A count above zero shows the dot, and zero or less hides it with INVISIBLE,
     * which keeps its layout space.
     */
    private BadgeCallback badgeListener = new BadgeCallback() {
        @Override
        public void onBadgeUpdate(BadgeInfo info) {
            View tabView = tabBar.getTabView(2);
            ViewStub stub = (ViewStub) tabView.findViewById(R.id.badge_stub);
            View dot = null;
            if (stub != null) {
                dot = stub.inflate();
                tabView.setTag(dot);
            } else {
                dot = (View) tabView.getTag();
            }
            if (dot == null) {
                return;
            }
            if (info.count > 0) {
                dot.setVisibility(View.VISIBLE);
            } else {
                dot.setVisibility(View.INVISIBLE);
            }
        }
    };

    private int initialTab = 0;
    private int fallbackTab = 1;
    private int lastTab = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup wrap = (ViewGroup) view;
        // With clipping turned off, child views can draw beyond this view's bounds and padding.
        wrap.setClipChildren(false);
        wrap.setClipToPadding(false);
        view.findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video selection screen opens only when ensureAccess(true) returns true.
                if (ActivityGuard.getInstance(getActivity()).ensureAccess(true)) {
                    startActivity(new Intent(getActivity(), DmSelectVideoActivity.class));
                }
            }

        });

        tabBar = (DmTabBar) view.findViewById(R.id.tabbar);
        tabBar.setOnTabChangeListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivanix.groupshare.action.deal.bottom");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, inflate returns the layout's own root, so rootView and the view
        // given to onViewCreated are that root; the fragment manager adds it to the container.
        rootView = inflater.inflate(R.layout.bottom_tab_layout, container, false);
        return rootView;
    }

    /*************************************
     * TabChangeListener Interfaces Area *
     *************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the listener, the cast fails and the exception is
            // ignored. tabChangeListener then stays null and onTabChanged forwards nothing.
            tabChangeListener = (DmTabBar.TabChangeListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onTabChanged(int prev, boolean selected, int gotoPanel) {
        if (tabChangeListener != null) {
            tabChangeListener.onTabChanged(prev, selected, gotoPanel);
        }
    }

    /*************************************
     * End Of Interfaces Area *
     *************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bar already exists here because onViewCreated runs before onActivityCreated.
        // currentTab is 0 unless setSelectedTab ran earlier.
        recordTab(initialTab);
        setCurrentTab(currentTab);
    }

    public void setSelectedTab(int tab) {
        // Only stores the index; the bar is not touched until onActivityCreated.
        currentTab = tab;
    }

    public void selectTab(int tab, boolean silent) {
        // An index outside 0..childCount-1 is ignored, and so is a call made before onViewCreated
        // set tabBar. For example, with three children, tab 3 does nothing.
        if (tabBar != null && tab < tabBar.getChildCount() && tab >= 0) {
            tabBar.setCurrentTab(tab);
        }
    }

    public void setCurrentTab(int tab) {
        selectTab(tab, false);
    }

    private void recordTab(int tab) {
        if (tab != lastTab) {
            lastTab = tab;
        }

    }
}
