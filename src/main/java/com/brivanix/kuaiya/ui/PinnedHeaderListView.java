package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of grouped rows whose current group title is kept pinned at the top by the screen: the
 * list tells how far the next group's header pushes that title up.
 */
public class PinnedHeaderListView extends ListView {

    /** The adapter of a grouped list: group of a row, and the group's header view. */
    public interface PinnedHeaderAdapter {
        boolean isItemSelectable(int position);

        int getSectionOfPosition(int position);

        int getHeaderState(int position);

        View getHeaderView(int position, View convertView, ViewGroup parent);
    }

    private boolean pinHeaders = true;
    private View headerView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinHeaders(boolean pinHeaders) {
        this.pinHeaders = pinHeaders;
    }

    /**
     * How far (px, 0 or less) the pinned title of the first visible row's group is pushed up by the
     * row below it: the second visible row's top minus the header's height, when that is negative
     * and that row does not belong to the same group.
     */
    public float getHeaderOffset() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!pinHeaders || getChildCount() < 2 || !(adapter instanceof PinnedHeaderAdapter)) {
            return 0;
        }
        int position = Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount());
        int section = ((PinnedHeaderAdapter) adapter).getSectionOfPosition(position);
        int next = getFirstVisiblePosition() + 1 - getHeaderViewsCount();
        if (next > position && next < adapter.getCount()
                && ((PinnedHeaderAdapter) adapter).getSectionOfPosition(next) == section) {
            return 0;
        }
        headerView = ((PinnedHeaderAdapter) adapter).getHeaderView(section, headerView, this);
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.min(0, getChildAt(1).getTop() - headerView.getMeasuredHeight());
    }
}
