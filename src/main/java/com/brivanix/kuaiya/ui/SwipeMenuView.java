/*
 * Lets the row be dragged sideways by scrolling its own content with scrollX, clamped between 0
 * and the menu's width, and snaps it open or closed on release. onInterceptTouchEvent takes the
 * gesture from the children once a horizontal move passes the touch slop, and onTouchEvent then
 * follows the finger. Both handlers share downX and downScrollX, which are recorded at ACTION_DOWN
 * by whichever handler sees it. Swipe handling stays off while swipeEnable is false or there is no
 * menu child.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row whose first child is the content and whose optional second child is a menu laid out past
 * the right edge. Dragging left reveals the menu; on release the row snaps open when more than half
 * of the menu shows, else closed.
 */
public class SwipeMenuView extends ViewGroup {
    /**
     * While false, both touch handlers return false at once, so the row neither intercepts nor
     * scrolls; turning it off also scrolls the row back to closed.
     */
    private boolean swipeEnable = true;
    private final int touchSlop;
    /**
     * Each later move is measured from these values, so a drag that starts with the menu already
     * open continues from that scroll position.
     */
    private float downX;
    private int downScrollX;
    private boolean dragging;

    public SwipeMenuView(Context context) {
        this(context, null);
    }

    public SwipeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            scrollTo(0, 0);
        }
    }

    /**
     * Zero when there is no second child, which turns off all swipe handling in both touch
     * handlers.
     */
    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width = content.getMeasuredWidth();
            height = content.getMeasuredHeight();
        }
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        // The menu is measured after this row's height is resolved, so it gets exactly that
        // height; its width follows its own layout params within the row's width spec.
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            menu.measure(getChildMeasureSpec(widthMeasureSpec, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            // Placed just past the right edge at x = width, so it only comes into view while
            // scrollX is above zero.
            getChildAt(1).layout(width, 0, width + menuWidth(), height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnable || menuWidth() == 0) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downScrollX = getScrollX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            // Stops an enclosing scrolling parent from taking the gesture once it has become a
            // horizontal swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnable || menuWidth() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downScrollX = getScrollX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: down at x 300 with scrollX 0, then a move to x 220, gives 80; with a
                // 120 px menu the row scrolls to 80, and a move right past the start clamps to 0.
                int x = downScrollX + (int) (downX - ev.getX());
                scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Example: with a 120 px menu, release at scrollX 80 is past half (60), so the row
                // opens fully to 120; at 50 it closes to 0.
                scrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0, 0);
                return true;
        }
        return true;
    }
}
