package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.v;

/**
 * Each smooth scroll request ends with the target item aligned to the start of the list.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {
    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.r state, int position) {
        // A new scroller is made for every request, aimed at the requested position.
        RecyclerView.q smoothScroller = new SnapScroller(recyclerView.getContext());
        smoothScroller.d(position);
        a(smoothScroller);
    }

    private class SnapScroller extends v {

        public SnapScroller(Context context) {
            super(context);
        }

        @Override
        public PointF c(int targetPosition) {
            return SnappingLinearLayoutManager.this.d(targetPosition);
        }

        // Snaps the target item to the start of the list.
        @Override
        protected int d() {
            return SNAP_TO_START;
        }
    }

}
