package com.brivanix.kuaiya.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves sidePx free before the first and after the last of count thumbnails, so the strip
 * can scroll each thumbnail under the selection window between the two margins.
 */
public class ThumbnailItemDecoration extends RecyclerView.ItemDecoration {
    private final int sidePx;
    private final int count;

    public ThumbnailItemDecoration(int sidePx, int count) {
        this.sidePx = sidePx;
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = sidePx;
        }
        if (position == count - 1) {
            outRect.right = sidePx;
        }
    }
}
