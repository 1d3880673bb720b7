/*
 * Maps values in [absoluteMin, absoluteMax] linearly onto the x span inset by seekWidth at each
 * side. It darkens the unselected ends, draws a yellow thumb just outside each selected edge, and
 * lets a touch drag the nearer thumb. ACTION_DOWN picks the thumb and ACTION_MOVE clamps and
 * stores its value. ACTION_UP or ACTION_CANCEL reports action 1 and then clears the pressed thumb,
 * because notifyChange reads pressedThumb. The public setters keep min ≤ max inside the bounds;
 * the minCutTime gap is applied only while dragging.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between a fixed minimum and maximum value. The range
 * never gets shorter than the minimum cut time. The listener hears each drag step (action 2, if
 * notifyWhileDragging is set) and the release (action 1).
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);

        void onPositionChanged(float position);
    }

    /** Width of one thumb in pixels; the values run between the two thumb widths at the ends. */
    public int seekWidth;
    /**
     * Both bounds are fixed at construction; the selection starts as the full range.
     */
    private final long absoluteMin;
    private final long absoluteMax;
    private long selectedMin;
    private long selectedMax;
    /**
     * Smallest gap a drag leaves between the two values, in the values' own unit; it is 0 until
     * set.
     */
    private long minCutTime;
    private boolean notifyWhileDragging;
    /**
     * The thumb being dragged, or null between gestures, so a MOVE without a DOWN on this view
     * changes nothing.
     */
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, long min, long max) {
        super(context);
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        seekWidth = (int) (12 * context.getResources().getDisplayMetrics().density);
    }

    public void setSelectedMinValue(long value) {
        // Clamps into [absoluteMin, selectedMax]: with bounds 0–10000 and max 6000, 8000 becomes
        // 6000 and −5 becomes 0.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** The tips of this bar are drawn within its own bounds; the given view only reserves room. */
    public void setTipsBound(View bound) {
    }

    private float valueToX(long value) {
        // Floored at 1 so equal bounds do not divide by zero.
        float range = Math.max(1, absoluteMax - absoluteMin);
        // With width 400, seekWidth 12 and bounds 0–10000, the value 5000 maps to 12 + 0.5 × 376 =
        // 200.
        return seekWidth + (value - absoluteMin) / range * (getWidth() - 2 * seekWidth);
    }

    private long xToValue(float x) {
        float width = Math.max(1, getWidth() - 2 * seekWidth);
        // The ratio is clamped to [0, 1], so touches in the thumb zones or beyond the view give
        // the bounds: x ≤ 12 gives absoluteMin and x ≥ 388 gives absoluteMax in the example above.
        float ratio = Math.max(0f, Math.min(1f, (x - seekWidth) / width));
        // The cast truncates, so values round toward absoluteMin.
        return absoluteMin + (long) (ratio * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        paint.setColor(0x66000000);
        canvas.drawRect(0, 0, minX, getHeight(), paint);
        canvas.drawRect(maxX, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.YELLOW);
        // The min thumb lies left of its edge and the max thumb right of its edge, so at the
        // extremes they fill the two seekWidth insets.
        canvas.drawRect(minX - seekWidth, 0, minX, getHeight(), paint);
        canvas.drawRect(maxX, 0, maxX + seekWidth, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the nearer thumb; a tie, including both thumbs at the same x, goes to MIN.
                pressedThumb = Math.abs(x - valueToX(selectedMin)) <= Math.abs(x - valueToX(selectedMax))
                        ? Thumb.MIN : Thumb.MAX;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) {
                    return true;
                }
                long value = xToValue(x);
                if (pressedThumb == Thumb.MIN) {
                    // Min stays at least minCutTime below max: with max 6000 and a cut of 1000,
                    // dragging to 5500 gives 5000. If max − cut falls below absoluteMin, the outer
                    // clamp yields absoluteMin.
                    selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax - minCutTime));
                } else {
                    // Mirror of the min case: max stays at least minCutTime above min, capped at
                    // absoluteMax.
                    selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin + minCutTime));
                }
                invalidate();
                if (notifyWhileDragging) {
                    notifyChange(2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    notifyChange(1);
                }
                pressedThumb = null;
                return true;
            default:
                // Every event is consumed so the gesture stream keeps coming to this view.
                return true;
        }
    }

    private void notifyChange(int action) {
        if (listener != null) {
            listener.onRangeChanged(this, selectedMin, selectedMax, action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }
}
