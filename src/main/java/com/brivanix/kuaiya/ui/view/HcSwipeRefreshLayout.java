/*
 * Moves the content and the header with translationY rather than by layout: offset is the current
 * pull distance, the content sits offset pixels down and the header sits just above it. A drag is
 * intercepted only when the finger moves down past the touch slop while the content is at its top.
 * onTouchEvent then follows the finger at half speed and reports when the threshold is crossed,
 * along with a progress from 0 to 100. While refreshing, touches pass through and the header stays
 * open.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container. Its content (the first child) can be pulled down when it cannot
 * scroll up any further; the header view set with setHeaderView shows above it. Released past the
 * header's height, or set with setRefreshing(true), it holds the header open and calls onRefresh
 * once; setRefreshing(false) closes it.
 */
public class HcSwipeRefreshLayout extends FrameLayout {

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullChanged(boolean pullDown);

        void onPullProgress(int fraction);
    }

    private View headerView;
    private OnPullRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private boolean overThreshold;
    private float downY;
    /**
     * Kept so that onLayout and setHeaderView can reapply the current translation.
     */
    private int offset;
    private final int touchSlop;

    public HcSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The new header may not be measured yet, so its height can read 0 here; the next onLayout
        // applies the translation again with the real height.
        moveTo(offset);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Repeated calls with the same value are ignored, so onRefresh fires once per refresh.
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        moveTo(refreshing ? headerHeight() : 0);
        if (refreshing && listener != null) {
            listener.onRefresh();
        }
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            // The content is the first child that is not the header, so the header may sit at any
            // index.
            if (getChildAt(i) != headerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int headerHeight() {
        return headerView == null ? 0 : headerView.getMeasuredHeight();
    }

    private void moveTo(int y) {
        offset = y;
        View target = getTarget();
        if (target != null) {
            target.setTranslationY(y);
        }
        if (headerView != null) {
            // At y = 0 the header is moved up by its own height and hidden; at y = header height
            // (say 120) it rests at the top with the content 120 px below.
            headerView.setTranslationY(y - headerHeight());
            headerView.setVisibility(y > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Header height is known only after measuring, so the open position is recomputed here
        // while refreshing.
        moveTo(refreshing ? headerHeight() : offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (refreshing || target == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) is false when the content is already at its top, so
                // pulls only start there.
                if (ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: a 300 px downward drag moves 150 px; with a 120 px header that is over
                // the threshold, and progress min(100, 150 * 100 / 120) = 100.
                int y = (int) Math.max(0, (ev.getY() - downY) / 2);
                moveTo(y);
                // At least 1, so there is no division by zero while there is no header or it has
                // not been measured.
                int threshold = Math.max(1, headerHeight());
                boolean over = y >= threshold;
                if (listener != null) {
                    if (over != overThreshold) {
                        listener.onPullChanged(over);
                    }
                    listener.onPullProgress(Math.min(100, y * 100 / threshold));
                }
                overThreshold = over;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A release below the threshold springs back to 0 without refreshing.
                if (overThreshold) {
                    overThreshold = false;
                    setRefreshing(true);
                } else {
                    moveTo(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
