/*
 * A ViewPager whose drag paging can be switched off through swipeEnabled. While it is false, touch
 * events are neither intercepted nor handled, so the pager does not move under a finger. It also
 * lets an inner ViewPager take drags before the outer one pages.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivanix.kuaiya.R;

public class DmViewPager extends ViewPager {

    private boolean swipeEnabled = true;
    public DmViewPager(Context context) {
        super(context);
        swipeEnabled = true;
    }

    public DmViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DmViewPager, 0, 0);

        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the touch stream, so no drag begins.
        return this.swipeEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !this.swipeEnabled ? false : super.onInterceptTouchEvent(event);
    }

    /**
     * ViewPager asks this before intercepting a drag. Returning true for a child pager makes the
     * outer one leave the gesture to it, whatever the direction or the child's current page.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // nested pagers always get to scroll first
        if (v != this && v instanceof ViewPager) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
