/*
 * A RecyclerView subclass whose measure, layout, draw, attach and detach overrides each only call
 * the superclass, so it behaves as a plain RecyclerView. The tag field keeps the simple name of
 * the runtime class.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DmRecyclerView extends RecyclerView {
    /**
     * getClass() returns the runtime type, so a subclass gets its own name here.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * The other two constructors delegate here with null attributes and a default style of 0.
     */
    public DmRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DmRecyclerView(Context context) {
        this(context, null);
    }

    public DmRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
