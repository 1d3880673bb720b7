package com.brivanix.pic.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Gallery picture view. In MATRIX scale type the picture is fitted into the view and centred; it
 * is never zoomed, so the pager may always scroll and the picture is at both edges.
 */
public class TouchImageView extends ImageView {
    public boolean onLeftSide = true;
    public boolean onRightSide = true;

    public TouchImageView(Context context) {
        super(context);
    }

    public boolean pagerCanScroll() {
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }
}
