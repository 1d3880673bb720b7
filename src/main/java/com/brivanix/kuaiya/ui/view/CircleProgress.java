/*
 * Draws a circular progress dial that animates toward a requested value. setProgress and setMax
 * clamp the target. Each onDraw paints the background circle, the progress arc and an optional
 * indicator drawable, then calls advanceProgress, which moves the shown value one step and
 * invalidates again until it reaches the target. In the clipped modes, drawRing builds a
 * pie-shaped path from the center out to the view's edges using computeEdgePoint, and clipToPath
 * clips the canvas to it. RingStyle holds the paints, the arc bounds and an optional cache canvas
 * that onDraw draws into before copying the result to the screen.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.brivanix.kuaiya.R;

public class CircleProgress extends View {

    private Path clipPath;
    private Drawable indicator;
    private RingStyle ringStyle;
    /**
     * Divides currentProgress in onDraw to turn the shown value into a sweep angle.
     */
    private int maxProgress;
    /**
     * How far currentProgress moves per frame; the attribute constructor and setMax set it to 2%
     * of the max, with a floor of 1.
     */
    private int progressStep = 2;
    /**
     * The value currently drawn. It trails targetProgress by stepping in advanceProgress, except
     * where setProgress or setProgressNow jump it straight to the target.
     */
    private int currentProgress = 0;

    private int progressColor = 0xFFFFCC00;

    private int backColor = 0xFF888888;

    /**
     * The value last requested through setProgress, already clamped to 0..maxProgress; getProgress
     * returns this, not the drawn value.
     */
    private int targetProgress;
    public CircleProgress(Context context) {
        super(context);
        clipPath = new Path();
        initState();

    }

    /**
     * Shared by both constructors; it leaves the target at 0 and the max at 100 until attributes
     * override them.
     */
    private void initState() {
        ringStyle = new RingStyle();
        maxProgress = 100;
        targetProgress = 0;
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipPath = new Path();
        initState();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        maxProgress = a.getInteger(R.styleable.CircleProgressBar_cpb_max, 100);
        // Two percent of the max, floored at 1: max 100 gives 2, while max 30 gives 60 / 100 = 0,
        // which is raised to 1.
        progressStep = Math.max(1, maxProgress * 2 / 100);

        boolean fill = a.getBoolean(R.styleable.CircleProgressBar_cpb_fill, true);
        simpleMode = a.getBoolean(R.styleable.CircleProgressBar_cpb_simpleMode, false);
        int progressWidth = a.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_ringWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics));

        ringStyle.setFill(fill);
        // Only stroke mode sets the paints' stroke width; in fill mode drawArc draws pie wedges,
        // so the width stays as the paints were built.
        if (!fill) {
            ringStyle.setRingWidth(progressWidth);
        }

        progressColor = a.getColor(R.styleable.CircleProgressBar_cpb_progressColor, 0xFFFFCC00);
        backColor = a.getColor(R.styleable.CircleProgressBar_cpb_backColor, 0xFF888888);

        ringStyle.setRingColor(progressColor);
        // RingStyle has no setter for the background colour, so its paint is set directly.
        ringStyle.backPaint.setColor(backColor);

        // ringWidth here only feeds updateBounds. Fill mode reads the attribute with a default of
        // 0; stroke mode reuses progressWidth so that the inset matches the stroke.
        ringStyle.ringWidth = fill ? a.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_ringWidth, 0) : progressWidth;
        ringStyle.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);
        // The dp conversion above supplies the fallback used when the padding attribute is absent.
        ringStyle.padding = a.getDimensionPixelSize(R.styleable.CircleProgressBar_cpb_padding, ringStyle.padding);

        indicator = a.getDrawable(R.styleable.CircleProgressBar_cpb_indicator);
        a.recycle();
    }

    /**
     * Converts degrees to radians and returns the offset along an edge lying at distance l from
     * the center, for a ray at that angle; for example, 45° with l = 50 gives 50.
     */
    private float tangentLength(float angle, float l) {
        return (float) (Math.tan(Math.PI * angle / 180.0) * l);
    }
    /**
     * Where a ray from the view's center meets the view's border; quadrant names the edge that was
     * hit: 0 top, 1 right, 2 bottom, 3 left.
     */
    private class ArcPoint {
        PointF point = new PointF();
        int quadrant;//象限
    }

    /**
     * Reused by every drawRing call, so computeEdgePoint overwrites them instead of allocating
     * during draws.
     */
    ArcPoint startPoint = new ArcPoint();
    ArcPoint endPoint = new ArcPoint();
    /**
     * Takes a Canvas angle (0 at three o'clock, clockwise) and adds 90, so that a is measured
     * clockwise from twelve o'clock. For a below 90, the ray first tries the top edge and switches
     * to the right edge once its offset exceeds half the width; the other ranges work the same
     * way, edge by edge. Example with w = h = 100 and angle -60: a = 30 and len = tan(30°) * 50 ≈
     * 28.9, so the point is (78.9, 0) on edge 0.
     */
    private ArcPoint computeEdgePoint(float w, float h, float angle, ArcPoint p) {
        float a = (angle + 90) % 360;
        if (a == 0) {
            p.point.x = w / 2;
            p.point.y = 0;
            p.quadrant = 0;
        } else if (a < 90) {
            float len = tangentLength(a, h / 2);
            if (len <= w / 2) {
                p.point.y = 0;
                p.point.x = len + w / 2;
                p.quadrant = 0;
            } else {
                len = tangentLength(90 - a, w / 2);
                p.point.x = w;
                p.point.y = h / 2 - len;
                p.quadrant = 1;
            }
        } else if (a == 90) {
            p.point.x = w;
            p.point.y = h / 2;
            p.quadrant = 1;
        } else if (a < 180) {
            float len = tangentLength(a - 90, w / 2);
            if (len < h / 2) {
                p.point.y = len + h / 2;
                p.point.x = w;
                p.quadrant = 1;
            } else {
                len = tangentLength(180 - a, h / 2);
                p.point.y = h;
                p.point.x = len + w / 2;
                p.quadrant = 2;
            }
        } else if (a == 180) {
            p.point.x = w / 2;
            p.point.y = h;
            p.quadrant = 2;
        } else if (a < 270) {
            float len = tangentLength(a - 180, h / 2);
            if (len < w / 2) {
                p.point.y = h;
                p.point.x = w / 2 - len;
                p.quadrant = 2;
            } else {
                len = tangentLength(270 - a, w / 2);
                p.point.y = len + h / 2;
                p.point.x = 0;
                p.quadrant = 3;
            }
        } else if (a == 270) {
            p.point.x = 0;
            p.point.y = h / 2;
            p.quadrant = 3;
        } else if (a < 360) {
            float len = tangentLength(a - 270, w / 2);

            if (len < h / 2) {
                p.point.y = h / 2 - len;
                p.point.x = 0;
                p.quadrant = 3;
            } else {
                len = tangentLength(360 - a, h / 2);
                p.point.y = 0;
                p.point.x = w / 2 - len;
                p.quadrant = 0;
            }
        }
        return p;
    }

    /**
     * Builds clipPath as a polygon covering the pie slice between the two angles. It goes from the
     * center to the start's edge point, then clockwise through each corner between the two edges,
     * then to the end's edge point and back to the center. Example with w = h = 100, start -90 and
     * end 210: the start is (50, 0) on edge 0 and the end is (0, 21.1) on edge 3, so the path
     * passes corners (100, 0), (100, 100) and (0, 100).
     */
    private void drawRing(float w, float h, float startAngle, float endAngle) {
        clipPath.reset();
        ArcPoint p1 = computeEdgePoint(w, h, startAngle, startPoint);
        ArcPoint p2 = computeEdgePoint(w, h, endAngle, endPoint);
        clipPath.moveTo(w / 2, h / 2);
        clipPath.lineTo(p1.point.x, p1.point.y);
        int i = p1.quadrant;
        // When the start lies past the end on the same edge, or lower than the end, the corner of
        // the start's edge is added and the walk moves on one edge. This lets the loop below go
        // all the way around instead of stopping at once. Start -85 with end 270 takes this branch
        // and covers nearly the whole circle.
        if ((p1.quadrant == p2.quadrant && p1.point.x > p2.point.x) || p1.point.y > p2.point.y) {
            //下一象限
            if (i == 0) {
                clipPath.lineTo(w, 0);
            } else if (i == 1) {
                clipPath.lineTo(w, h);
            } else if (i == 2) {
                clipPath.lineTo(0, h);
            } else if (i == 3) {
                clipPath.lineTo(0, 0);
            }
            i++;
            i %= 4;
        }
        //绘制整个象限
        while (i != p2.quadrant) {
            if (i == 0) {
                clipPath.lineTo(w, 0);
            } else if (i == 1) {
                clipPath.lineTo(w, h);
            } else if (i == 2) {
                clipPath.lineTo(0, h);
            } else if (i == 3) {
                clipPath.lineTo(0, 0);
            }
            i++;
            i %= 4;
        }

        clipPath.lineTo(p2.point.x, p2.point.y);
        clipPath.lineTo(w / 2, h / 2);

        clipPath.close();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The indicator's bounds span the whole view, so the rotations in onDraw turn it about the
        // view's center.
        if (indicator != null) {
            indicator.setBounds(0, 0, w, h);
        }
        // The arc bounds depend on the view size, so they are recomputed on every size change.
        ringStyle.updateBounds(w, h);
    }

    /**
     * Moves currentProgress one progressStep toward targetProgress, clamping so it never
     * overshoots, and invalidates only when it moved. Since onDraw calls this, each frame
     * schedules the next until the two values meet. With step 2, going from 0 to 50 takes 25
     * frames.
     */
    private void advanceProgress() {
        if (currentProgress < targetProgress) {
            currentProgress += progressStep;
            if (currentProgress > targetProgress) {
                currentProgress = targetProgress;
            }
            invalidate();
        } else if (currentProgress > targetProgress) {
            currentProgress -= progressStep;
            if (currentProgress < targetProgress) {
                currentProgress = targetProgress;
            }
            invalidate();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // While the view is detached, indicator is null; onAttachedToWindow puts the parked
        // drawable back.
        detachedIndicator = indicator;
        indicator = null;

        // Recycling and clearing the cache bitmap makes onDraw fall back to drawing straight onto
        // the view's canvas.
        if (ringStyle.cacheBitmap != null) {
            ringStyle.cacheBitmap.recycle();
            ringStyle.cacheBitmap = null;
        }
    }

    private Drawable detachedIndicator;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detachedIndicator != null) {
            indicator = detachedIndicator;
        }
    }

    //set when the canvas cannot clip to a path, even with a software layer
    private boolean clipUnsupported = false;
    /**
     * Clips to clipPath with REPLACE. If the canvas throws, it switches the view to a software
     * layer on Honeycomb and later and retries. A second failure, or an older platform, sets
     * clipUnsupported so that later draws take the unclipped path.
     */
    private void clipToPath(Canvas canvas) {
        try {
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                try {
                    canvas.clipPath(clipPath, Region.Op.REPLACE);
                } catch (Exception e1) {
                    clipUnsupported = true;
                }
            } else {
                clipUnsupported = true;
            }
        }
    }
    /**
     * Set from the cpb_simpleMode attribute; in this mode arcs are drawn whole, without clipping.
     */
    private boolean simpleMode = false;
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Canvas c;
        // With a cache canvas, the previous frame is first wiped with the CLEAR paint, and the
        // bitmap is copied to the real canvas at the end.
        if (ringStyle.cacheCanvas != null) {
            ringStyle.cacheCanvas.drawPaint(ringStyle.clearPaint);
            c = ringStyle.cacheCanvas;
        } else {
            c = canvas;
        }

        // ringStyle.fill is passed as the useCenter flag, so fill mode draws a full disc and
        // stroke mode draws a ring.
        c.drawArc(ringStyle.bounds, 0, 360, ringStyle.fill, ringStyle.backPaint);

        // Float division keeps fractions: progress 25 of 100 gives 90°, and 50 gives 180°.
        float sweepAngle = 360 * (currentProgress/(float)maxProgress);

        ringStyle.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // A full sweep is drawn directly, with no clipping and no indicator.
        if (sweepAngle == 360) {
            c.drawArc(ringStyle.bounds, ringStyle.startAngle, sweepAngle, ringStyle.fill, ringStyle.progressPaint);
        } else if (indicator != null) {
            if(simpleMode || clipUnsupported){
                c.drawArc(ringStyle.bounds, ringStyle.startAngle, sweepAngle, ringStyle.fill, ringStyle.progressPaint);
                c.save();
                // Turns the indicator about the view's center to follow the arc's end; at sweep 90
                // it is drawn unrotated.
                c.rotate(sweepAngle - 90, getWidth()/2, getHeight()/2);
                indicator.draw(c);
                c.restore();
            } else {
                c.save();
                //设定裁减区域
                drawRing(getWidth(), getHeight(), -90, sweepAngle - 90);
                clipToPath(c);
                c.drawArc(ringStyle.bounds, ringStyle.startAngle, sweepAngle, ringStyle.fill, ringStyle.progressPaint);
                c.restore();

                //设定指针
                c.save();
                // The indicator window runs from -90 to 10° past the arc's end. Once that passes
                // 270, the start moves forward instead so the window never overlaps itself. For
                // example, sweep 355 gives start = -85 and end = 270.
                float end = sweepAngle - 80;
                float start = -90;
                if(end > 270){
                    start = start + end - 270;
                    end = 270;
                }
                drawRing(getWidth(), getHeight(), start, end);
                clipToPath(c);
                // Same rotation as in simple mode; the clip window above limits how much of the
                // indicator appears.
                c.rotate(sweepAngle - 90, getWidth() / 2, getHeight() / 2);
                indicator.draw(c);
                c.restore();
            }
        } else {
            if (simpleMode) {
                c.drawArc(ringStyle.bounds, ringStyle.startAngle, sweepAngle, ringStyle.fill, ringStyle.progressPaint);
            } else {
                c.save();
                //把画布划分两部分，右边部分作圆弧
                c.clipRect((getRight() - getLeft()) / 2, 0, getRight() - getLeft(), getBottom() - getTop());
                float length = sweepAngle < 180 ? sweepAngle : 180;
                c.drawArc(ringStyle.bounds, ringStyle.startAngle, length, ringStyle.fill, ringStyle.progressPaint);
                c.restore();
                if(sweepAngle > 170) {
                    c.save();
                    c.clipRect(0, 0, getRight() - getLeft(), getBottom() - getTop());
                    //左边区域
                    c.clipRect(0, 0, ((getRight() - getLeft()) / 2), getBottom() - getTop(), Region.Op.INTERSECT);
                    // The left arc starts at 80°, 10° before six o'clock, and ends at sweep - 90
                    // as a single arc would. Its first 10° lie in the right half and are clipped
                    // off. Sweep 270 gives an arc from 80° sweeping 100°, ending at nine o'clock.
                    c.drawArc(ringStyle.bounds, 80, sweepAngle - 170, ringStyle.fill, ringStyle.progressPaint);
                    c.restore();
                }

            }
        }
        if (ringStyle.cacheCanvas != null && ringStyle.cacheBitmap != null) {
            canvas.drawBitmap(ringStyle.cacheBitmap, 0, 0, null);
        }

        advanceProgress();
    }

    /**
     * True only if this view and every ViewGroup ancestor are VISIBLE; parents that are not
     * ViewGroups are passed over.
     */
    private boolean isShownInHierarchy() {
        if(getVisibility() == VISIBLE) {

            ViewParent parent = getParent();
            while(parent != null) {
                if(parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup)parent;
                    if(parentGroup.getVisibility() != VISIBLE) {
                        return false;
                    }
                }
                parent = parent.getParent();
            }
            return true;
        }
        return false;
    }

    /**
     * Clamps the target to 0..maxProgress, so -5 becomes 0, and 150 with max 100 becomes 100. When
     * the view or an ancestor is not visible, the shown value jumps straight to the target instead
     * of animating.
     */
    public synchronized void setProgress(int progress) {
        this.targetProgress = progress;
        if (this.targetProgress < 0) {
            this.targetProgress = 0;
        }
        if (this.targetProgress > maxProgress) {
            this.targetProgress = maxProgress;
        }

        if (!isShownInHierarchy()) {
            currentProgress = targetProgress;
        }

        invalidate();
    }

    /**
     * Sets the target and then the shown value, so the next draw shows the new value at once,
     * without stepping.
     */
    public synchronized void setProgressNow(int progress) {
        setProgress(progress);
        currentProgress = targetProgress;
    }

    /**
     * A max of zero or less falls back to 100. The target is then clamped again to the new max, and the
     * step is recomputed (max 1000 gives step 20).
     */
    public synchronized void setMax(int max) {
        this.maxProgress = max;
        if (this.maxProgress <= 0) {
            this.maxProgress = 100;
        }
        setProgress(this.targetProgress);

        progressStep = Math.max(1, maxProgress * 2 / 100);
        invalidate();
    }

    public synchronized int getProgress() {
        return targetProgress;
    }

    /**
     * Drawing state shared by onDraw and onSizeChanged: the paints, the arc bounds, and an
     * optional cache bitmap with its canvas.
     */
    class RingStyle {
        public RectF bounds;
        public boolean fill = true;
        public Paint progressPaint;
        public Paint backPaint;
        public Paint clearPaint;

        public int padding = 0;
        public int ringWidth = 0;
        public int ringColor = 0xFFFFCC00;
        /**
         * The Canvas angle for twelve o'clock; every progress arc starts here.
         */
        public int startAngle = -90;

        public Bitmap cacheBitmap;
        public Canvas cacheCanvas;

        /**
         * ringWidth is still 0 at this point, so both paints start with stroke width 0 until
         * setRingWidth runs.
         */
        public RingStyle() {
            bounds = new RectF();
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setStrokeWidth(ringWidth);
            progressPaint.setColor(ringColor);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setDither(true);

            backPaint = new Paint();
            backPaint.setAntiAlias(true);
            backPaint.setStyle(Paint.Style.FILL);
            backPaint.setStrokeWidth(ringWidth);
            backPaint.setColor(0xFF888888);

            // Draws in CLEAR mode, so drawPaint with it wipes the cache canvas to transparent.
            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        public void setRingWidth(int width) {
            this.progressPaint.setStrokeWidth(width);
            this.backPaint.setStrokeWidth(width);
        }

        public void setRingColor(int color) {
            progressPaint.setColor(color);
        }

        public void setFill(boolean fill) {
            this.fill = fill;

            if (this.fill) {
                this.progressPaint.setStyle(Paint.Style.FILL);
                this.backPaint.setStyle(Paint.Style.FILL);
            } else {
                this.progressPaint.setStyle(Paint.Style.STROKE);
                this.backPaint.setStyle(Paint.Style.STROKE);
            }
        }

        /**
         * Insets the bounds on each side by half the ring width, plus the padding, plus 1 px, so a
         * stroked ring stays inside the view. Example: a 200 px view with ringWidth 20 and padding
         * 0 gives bounds from 11 to 189.
         */
        public void updateBounds(int w, int h) {
            bounds.set(ringWidth / 2 + padding + 1,
                    ringWidth / 2 + padding + 1,
                    w - ringWidth / 2 - padding -1,
                    h - ringWidth / 2 - padding -1);
        }
    }
}
