/*
 * ListView that implements NestedScrollingChild by forwarding each interface method to a
 * NestedScrollingChildHelper. The helper holds the nested-scroll state: the enabled flag and the
 * current parent. On platform versions where AbsListView itself issues nested-scroll calls, those
 * calls reach these overrides and go through the helper, so support-library parents can take part.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.widget.ListView;

public class DmNestedListView extends ListView implements NestedScrollingChild {

    /**
     * Owns all the nested-scroll state; every override below just delegates to it.
     */
    private final NestedScrollingChildHelper nestedScrollHelper;

    public DmNestedListView(Context context) {
        this(context, null);
    }

    public DmNestedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DmNestedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        nestedScrollHelper = new NestedScrollingChildHelper(this);
        // Enabled by default, so scroll deltas are offered to a cooperating parent.
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // The parent writes into consumed how much of dx and dy it took before the list scrolls
        // the rest.
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // Passes the list's fling velocity to the nested-scroll parent through the helper.
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
