/*
 * Dims the layout's own drawing area with a translucent fill that leaves a circular and/or
 * rectangular hole uncovered, and optionally outlines the circle. The hole is made by clipping the
 * canvas with the hole path in XOR mode before filling the whole bounds. On Honeycomb and later
 * the view draws straight onto the supplied canvas in a software layer. Older versions draw into
 * an offscreen ARGB_4444 bitmap that onSizeChanged creates and onDraw copies onto the canvas. The
 * setters only store state and call invalidate, so changes appear on the next onDraw.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class GuideRelativeLayout extends RelativeLayout {
    private Paint paint;
    /**
     * ARGB color: black with alpha 0x90 (144 of 255), so about 56% opaque.
     */
    private int backColor = 0x90000000;
    private RectF bounds = new RectF();
    private Path path;
    private int centerX;
    private int centerY;
    private int radius;
    private int strokeColor = Color.WHITE;
    private Paint clearPaint;
    private RectF cutoutRect;
    PathEffect pathEffect;
    public Bitmap bitmap;
    public Canvas canvas;

    public GuideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundDrawable(null);
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        // ViewGroups skip onDraw by default; this flag makes the dim layer actually get drawn.
        setWillNotDraw(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Keeps this view on software rendering, where clipPath with a non-intersect op such
            // as XOR is accepted.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            clearPaint = new Paint();
            // CLEAR erases pixels to full transparency and is used to wipe the reused offscreen
            // bitmap.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        bounds.top = 0;
        bounds.left = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The bitmap keeps its pixels between frames, so it is wiped first or the old hole and
            // outline would remain.
            this.canvas.drawPaint(clearPaint);
            this.canvas.save();
            path.reset();
            if (radius > 0) {
                // Both shapes wind the same way, so the path covers their union.
                path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
            }
            if (cutoutRect != null) {
                path.addRect(cutoutRect, Path.Direction.CCW);
            }
            path.close();
            if (!path.isEmpty())
                this.canvas.clipPath(path, Region.Op.XOR);
            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            this.canvas.drawRect(bounds, paint);
            // Restoring before the outline keeps the stroke from being clipped away at the hole's
            // edge.
            this.canvas.restore();
            if (radius > 0) {
                paint.setColor(strokeColor);
                paint.setPathEffect(pathEffect);
                paint.setStyle(Paint.Style.STROKE);
                this.canvas.drawCircle(centerX, centerY, radius, paint);
            }
            // Copies the finished offscreen frame onto the real canvas at the origin.
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            canvas.save();
            path.reset();
            if (radius > 0) {
                path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
            }
            if (cutoutRect != null) {
                path.addRect(cutoutRect, Path.Direction.CCW);
            }
            path.close();
            if (!path.isEmpty())
                try {// clipPath 可能抛出 UnsupportedOperationException
                    canvas.clipPath(path, Region.Op.XOR);
                } catch (UnsupportedOperationException e) {
                }
            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            canvas.drawRect(bounds, paint);
            canvas.restore();
            if (radius > 0) {
                paint.setColor(strokeColor);
                paint.setPathEffect(pathEffect);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (bitmap != null)
                bitmap.recycle();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bitmap);
        }
    }

    /**
     * 设置背景颜色
     */
    public void setBackColor(int color) {
        backColor = color;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        // Affects only the circle outline; the dim fill uses FILL style and ignores stroke width.
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setStrokeEffect(PathEffect pathEffect, int color) {
        this.pathEffect = pathEffect;
        strokeColor = color;
        invalidate();
    }

    public void setCutoutRect(RectF rect) {
        cutoutRect = rect;
        // Zeroing the radius leaves only the rectangle as the hole and stops the circle outline
        // from being drawn.
        radius = 0;
        invalidate();
    }
}
