/*
 * Replaces LinearLayoutManager's smooth scrolling with a LinearSmoothScroller that brings the
 * target item to the start edge of the list, for both orientations. Each call to
 * smoothScrollToPosition builds a new scroller, and that scroller asks the enclosing manager for
 * the direction toward the target.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;

public class SnappingLinearLayoutManager extends LinearLayoutManager {
    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built per call and handed to startSmoothScroll, which stops any smooth
        // scroll that is already running.
        RecyclerView.SmoothScroller smoothScroller = new SnapScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SnapScroller extends LinearSmoothScroller {

        public SnapScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        // Snaps the target item to the start of the list.
        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        /**
         * The horizontal case uses the same start alignment, so horizontal and vertical lists
         * behave alike.
         */
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }
    }

}
