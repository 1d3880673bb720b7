/*
 * Slides this layout up and down through its translationY so a header view is hidden or revealed
 * by vertical drags, and hands every touch to its single child unless the header took that move.
 * The header moves only while a header view and a scroll condition are set and the ViewPager's
 * scroll state is idle. The pager feeds its state in through onPageScrollStateChanged. moveHeader
 * tracks the header's state (expanded, collapsed, moving), and the listener hears only when the
 * header lands at one of the two end states.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivanix.library.log.Logger;

public class CustomerHeaderScrollView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    /**
     * Raw screen coordinates of the last event. They are updated on DOWN and on every MOVE, so
     * each MOVE delta is measured from the previous event, not from the start of the gesture.
     */
    private float lastRawX = -1;
    private float lastRawY = -1;

    private int headerStatus = 0;   //0: expanded  1: collapsed  2: moving
    private View headerView;
    private ScrollCondition scrollCondition;
    private ViewPager viewPager;
    private int pagerScrollState;
    private HeaderStatusListener statusListener;
    private final int mTouchSlop;

    public CustomerHeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTouchSlop = 0;
        if (getChildCount() > 1) {
            throw new RuntimeException("only one child permitted");
        }

    }

    public void setHeader(View header) {
        headerView = header;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Registers this view as the pager's listener so that pagerScrollState follows the pager;
        // this replaces any listener set earlier with setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
    }

    public void setHeaderStatusListener(HeaderStatusListener listener) {
        statusListener = listener;
    }

    // All touches are handled here and forwarded to the child manually.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // bDispatch becomes false when moveHeader consumed this move; bHeaderMove marks a mostly
        // horizontal move.
        boolean bDispatch = true;
        boolean bHeaderMove = false;
        // 0: pager is idle
        if (headerView != null && scrollCondition != null && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (headerStatus == 2) {
                        Logger.logDebug("yy", "up: " + getTranslationY());
                        // On release in the middle of a move, an offset beyond 80 px snaps the
                        // header closed. moveHeader(-1000) clamps the offset to -headerHeight once
                        // |translation - 1000| reaches that height. Otherwise moveHeader(1000)
                        // takes the over-20 branch and snaps the header back to 0 (expanded).
                        if (Math.abs(getTranslationY()) > 80) {
                            moveHeader(-1000);
                            bHeaderMove = false;
                            break;
                        } else {
                            moveHeader(1000);
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float difY = ev.getRawY() - lastRawY;
                    float difX = ev.getRawX() - lastRawX;
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    // A horizontal-dominant move never moves the header; it only keeps the child
                    // from getting the event while the header is mid-move (see the dispatch test
                    // below).
                    if (Math.abs(difX) > Math.abs(difY)) {
                        bHeaderMove = true;
                        break;
                    }

                    // An upward drag always tries to collapse the header. A downward drag only
                    // opens it when scrollCondition reports that the content cannot scroll, so the
                    // content scrolls before the header appears.
                    if (difY < 0 || (difY > 0 && !scrollCondition.canScroll())) {
                        bDispatch = !moveHeader(difY);
                    }
                    break;
            }
        }
        // The child gets the event unless the header consumed it, or unless it was a horizontal
        // move while the header is in the moving state.
        if (bDispatch && (!bHeaderMove || headerStatus != 2)) {
            View child = getChildAt(0);
            child.dispatchTouchEvent(ev);
        }

        super.onTouchEvent(ev);
        // Always returning true keeps this view the target for the rest of the gesture.
        return true;
    }

    /**
     * Refuses to move, and returns false, when the drag pushes past the current end state, such as
     * an expanded header dragged down. Example with a 100 px header: from expanded at 0, difY -30
     * gives -30 and moving. Later, at -90 with difY -15, the offset becomes -105, which is clamped
     * to -100 and collapsed.
     */
    private boolean moveHeader(float difY) {
        if (difY > 0 && headerStatus == 0) {
            return false;
        } else if (difY < 0 && headerStatus == 1) {
            return false;
        } else if (headerStatus == 0 && difY >= 0) {
            return false;
        } else if (headerStatus == 1 && difY <= 0) {
            return false;
        }

        float move = getTranslationY() + difY;

        headerStatus = 2;
        if (difY < 0 && Math.abs(move) >= headerView.getHeight()) {
            move = -headerView.getHeight();
            headerStatus = 1;
        }

        // Any downward step over 20 px, as well as any positive offset, snaps the header fully
        // open.
        if (move > 0 || difY > 20) {
            move = 0;
            headerStatus = 0;
        }

        Logger.logDebug("yy", "difY:" + difY + " --- move:" + move + "---- headerViewStatus:" + headerStatus + "--- headerViewVisible:" + headerView.getVisibility());

        setTranslationY(move);
        // The listener is told only about end states (0 or 1), never about moving.
        if (headerStatus != 2 && statusListener != null) {
            statusListener.onHeaderStatusChanged(headerStatus);
        }
        return true;
    }

    /**
     * VISIBLE shifts the layout up by the header height. GONE and INVISIBLE both become GONE at
     * offset 0. Both cases mark the header collapsed, and any other value keeps offset 0 and
     * leaves the status as it was.
     */
    public void setHeaderViewVisible(int visibility) {
        int offset = 0;
        switch (visibility) {
            case View.VISIBLE:
                offset = -headerView.getHeight();
                headerStatus = 1;
                break;
            case View.GONE:
            case View.INVISIBLE:
                offset = 0;
                visibility = View.GONE;
                headerStatus = 1;
                break;
        }

        setTranslationY(offset);
        headerView.setVisibility(visibility);
    }

    public int getHeaderStatus() {
        return headerStatus;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Logger.logDebug("yy", "pager scrolled");
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Logger.logDebug("yy", "pager onPageScrollStateChanged");
        pagerScrollState = state;
    }

    /**
     * Sets the idle gate directly for callers that track the pager's state themselves.
     */
    public void setPagerScrollState(int state) {
        pagerScrollState = state;
    }

    public interface HeaderStatusListener {
        void onHeaderStatusChanged(int status);
    }

    public interface ScrollCondition {
        boolean canScroll();
    }
}
