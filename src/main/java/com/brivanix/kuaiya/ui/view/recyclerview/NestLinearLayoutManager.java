/*
 * Sizes a RecyclerView from its items by binding and measuring every adapter position during
 * onMeasure, then recycling each view. Along the orientation the item sizes are added up, and
 * across it the first item's size is used. The measuredSize array carries each child's width and
 * height, margins included, from measureChild back to onMeasure.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures every child itself so the RecyclerView wraps its content
 * unless the measure spec is exact.
 */
public class NestLinearLayoutManager extends LinearLayoutManager {
    /**
     * Scratch array that measureChild overwrites for each child: index 0 is the width and index 1
     * the height.
     */
    private int[] measuredSize = new int[2];

    public NestLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        // Every item is measured on every pass, so the cost grows with the item count. For
        // example, a vertical list of three items 40, 50 and 60 px tall, margins included, gets a
        // height of 150 and takes its width from the first item.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, measuredSize);
                width = width + measuredSize[0];
                height=i == 0 ? measuredSize[1] : height;
            } else {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSize);
                height = height + measuredSize[1];
                width = i==0?measuredSize[0]:width;
            }

        }
        // Only an exact spec replaces the summed size; AT_MOST and UNSPECIFIED keep the sum, even
        // when it exceeds the AT_MOST size.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            default:
                break;
        }
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            default:
                break;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Gets a view for the position from the recycler, binds it, measures it against the parent
     * spec minus the padding and the child's layout params, writes the size into
     * measuredDimension, and hands the view back to the recycler.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
        final View view = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(view, position);
        if (null != view) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);
            // Margins are added so the totals in onMeasure include the spacing around each item.
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }

}
