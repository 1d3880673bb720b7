/*
 * Watches a RecyclerView's scroll state and calls onLoadMore when scrolling stops with the final
 * item visible. Each state change reads the item count and the last visible position from a linear
 * or staggered-grid layout manager. It then uses the loading flag and previousTotal so that a load
 * fires at most once per change in item count.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Item count recorded when loading was last cleared. It starts at 0, so the first non-empty
     * list clears the initial loading state.
     */
    private int previousTotal;
    private boolean loading = true;
    private int lastVisiblePosition;
    private int totalItemCount;
    private int[] lastPositions;

    private LinearLayoutManager linearLayoutManager;
    private StaggeredGridLayoutManager staggeredLayoutManager;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // GridLayoutManager extends LinearLayoutManager, so grids take this branch.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            staggeredLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            // For staggered grids, the largest last position across all spans is used.
            lastPositions = staggeredLayoutManager.findLastVisibleItemPositions((int[]) null);
        }
        int visibleItemCount = recyclerView.getChildCount();
        if (linearLayoutManager != null) {
            totalItemCount = linearLayoutManager.getItemCount();
            lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        } else if (staggeredLayoutManager != null) {
            totalItemCount = staggeredLayoutManager.getItemCount();
            lastVisiblePosition = lastPositions[0];
            for (int position : lastPositions) {
                lastVisiblePosition = Math.max(lastVisiblePosition, position);
            }
        }

        // While a load is pending, any change in count ends it: a rise when a page arrives, or a
        // drop after a reset. An unchanged count keeps it pending, so no further load fires.
        // Example: previousTotal 20 and a total of 40 set loading to false and previousTotal to
        // 40.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            } else if (totalItemCount < previousTotal) {
                previousTotal = totalItemCount;
                loading = false;
            }
        }
        // Fires only when the list is idle, has children, and shows the final index as last
        // visible. With 40 items that index is 39.
        if (!loading && visibleItemCount > 0 && totalItemCount - 1 == lastVisiblePosition && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            loading = true;
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
