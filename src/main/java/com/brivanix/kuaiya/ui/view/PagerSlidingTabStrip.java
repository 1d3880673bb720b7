/*
 * Builds one equal-width tab per pager page from the factory given to setAdapter, and keeps
 * selection, scroll position and an underline in step with the pager. setAdapter must come before
 * setViewPager, which calls the factory once per page. The strip registers its own listener on the
 * pager. On scroll it stores position and offset for onDraw to place the underline, and it passes
 * every event on to the listener set through setOnPageChangeListener. Calling setViewPager again
 * rebuilds the tabs and first detaches the listener from the previously attached pager.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Row of tabs for a ViewPager. The tab views come from a TabViewFactory; tapping one shows its
 * page, the current tab is selected and underlined, and the pager's page events are passed on.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * parent is the tab row. The strip adds the returned view to it itself, so the factory must
     * return a view that is not yet attached.
     */
    public interface TabViewFactory {
        View createTabView(int position, ViewGroup parent);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private TabViewFactory factory;
    private ViewPager.OnPageChangeListener delegate;
    private ViewPager attachedPager;
    private ViewPager.OnPageChangeListener pageListener;
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // ViewGroups skip onDraw by default; clearing this flag lets the underline be painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xFFFFCC00);
        // Underline thickness of 2 dp in pixels.
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
    }

    public void setAdapter(TabViewFactory factory) {
        this.factory = factory;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public View getTabView(int position) {
        return tabsContainer.getChildAt(position);
    }

    public void setViewPager(final ViewPager pager) {
        // Clearing first lets a repeated setViewPager rebuild the tabs instead of appending a
        // second set.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View tab = factory.createTabView(i, tabsContainer);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share, and fillViewport makes the row
            // at least as wide as the strip.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Without this, a previously attached pager, or the same pager bound twice, would keep
        // driving this strip.
        if (attachedPager != null && pageListener != null) {
            attachedPager.removeOnPageChangeListener(pageListener);
        }
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                // Redraws so onDraw slides the underline along with the swipe.
                invalidate();
                if (delegate != null) {
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (delegate != null) {
                    delegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) {
                    delegate.onPageScrollStateChanged(state);
                }
            }
        };
        pager.addOnPageChangeListener(pageListener);
        attachedPager = pager;
        // The new listener only hears later changes, so the pager's current page is read and
        // selected here.
        currentPosition = pager.getCurrentItem();
        select(currentPosition);
    }

    private void select(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: its left edge minus half the leftover width. For example, a 1080 px
            // strip and a 270 px tab at left 810 scroll to 810 − 405 = 405.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // On the last tab there is no next view, and at offset 0 the underline sits exactly under
        // the current tab.
        if (next != null && currentOffset > 0f) {
            // Linear interpolation toward the next tab: at offset 0.5, with tabs spanning 0–270
            // and 270–540, the underline spans 135–405.
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
