/*
 * Abstract host for a ViewPager with a tab strip; subclasses supply the child fragments and the
 * string resource ids of their tab titles. Views are found in onViewCreated and the adapter is
 * attached in onActivityCreated, so getFragments and getPageIds must already return their data by
 * then. On each page change, the outgoing page is told through CompletionListener before
 * currentPosition moves to the new page.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseFragment;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.CompletionListener;
import com.brivanix.kuaiya.ui.view.DmViewPager;
import com.brivanix.kuaiya.ui.view.PagerSlidingTabStrip;

import java.util.List;

/**
 * 基类fragment，child项
 */
public abstract class TabFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

  private DmViewPager viewPager;
  private PagerSlidingTabStrip tabStrip;
  private TabPagerAdapter adapter;
  private LayoutInflater inflater;
  /**
   * Index of the page last selected. onPageSelected updates it only after notifying the page being
   * left.
   */
  private int currentPosition;

  /**
   * Replaced in onViewCreated by the size of getFragments(), and also used as the offscreen page
   * limit.
   */
  private int pageCount = 2;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.first_page_layout, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewPager = (DmViewPager) view.findViewById(R.id.pager);
    tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
    // getFragments is called here, in the adapter and in onPageSelected, so it must return a list
    // of the same size each time.
    pageCount = getFragments().size();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Kept for the tab factory, which builds tab views after this point.
    inflater = getActivity().getLayoutInflater();

    adapter = new TabPagerAdapter(getChildFragmentManager(), getResources());

    viewPager.setAdapter(adapter);
    // An offscreen limit equal to the page count keeps every page alive once it has been created.
    viewPager.setOffscreenPageLimit(pageCount);
    viewPager.setCurrentItem(0);
    currentPosition = 0;

    tabStrip.setAdapter(tabAdapter);
    tabStrip.setViewPager(viewPager);
    tabStrip.setOnPageChangeListener(this);
  }

  /**
   * Builds each tab from first_tab_layout, with the title taken from the pager adapter. It needs
   * adapter and inflater, both set in onActivityCreated before the strip receives this factory.
   */
  private PagerSlidingTabStrip.TabViewFactory tabAdapter = new PagerSlidingTabStrip.TabViewFactory() {
    @Override
    public View createTabView(int position, ViewGroup parent) {
      View view = inflater.inflate(R.layout.first_tab_layout, parent, false);
      TextView textView = (TextView) view.findViewById(R.id.title);
      textView.setText(adapter.getPageTitle(position));
      return view;
    }
  };

  private class TabPagerAdapter extends FragmentPagerAdapter {

    private int[] pageIds;
    private List<Fragment> fragments;
    private Resources resources;

    public TabPagerAdapter(FragmentManager fm, Resources resources) {
      super(fm);
      this.resources = resources;
      pageIds = getPageIds();
      fragments = getFragments();
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      // The page count comes from pageIds, so getPageIds and getFragments must have the same
      // length for getItem and getPageTitle to line up.
      return pageIds.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return resources.getString(pageIds[position]);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // The outgoing page is notified only when getFragments still returns exactly pageCount
    // entries.
    if (getFragments() != null && getFragments().size() == pageCount) {
      Fragment f = getFragments().get(currentPosition);
      if (f instanceof CompletionListener) {
        ((CompletionListener) f).onCompleted();
      }
    }
    currentPosition = position;
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  protected int getCurrentPosition() {
    return currentPosition;
  }

  protected Fragment getCurrentFragment() {
    // Returns the fragment from the subclass list at the current index.
    return adapter.getItem(currentPosition);
  }

  protected abstract List<Fragment> getFragments();

  protected abstract int[] getPageIds();

}
