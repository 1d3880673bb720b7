/*
 * Animates a recording indicator by drawing a pulsing circle into a view's background. start makes
 * the view visible and posts pulseTask. Every 50 ms the task redraws the view's first background
 * into a bitmap, clears a centred circle with a transparent SRC_IN paint, and sets the bitmap as
 * the new background. The circle's radius, as a fraction of the view width, swings between 0.25
 * and 0.40; stop hides the view and removes the pending task.
 */
package com.brivanix.kuaiya.clip.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class RecordingPulseAnimator {
    private static final int PULSE_INTERVAL = 50;
    private static final float PULSE_DELTA = 0.015f;
    private static final float PULSE_RADIUS_MIN = 0.25f;
    private static final float PULSE_RADIUS_MAX = 0.40f;

    private final View view;
    private final Paint paint;
    private Bitmap buffer;
    private boolean growing = true;
    private float radius;
    private Drawable background;

    public RecordingPulseAnimator(View view) {
        this.view = view;
        this.paint = new Paint();
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setAntiAlias(true);
        // SRC_IN with a transparent source leaves the pixels under the circle fully transparent,
        // cutting a hole in the background.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(Color.TRANSPARENT);
    }

    public void start() {
        // The visibility check keeps repeated start calls from posting the task twice.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            radius = PULSE_RADIUS_MIN;
            growing = true;
            view.removeCallbacks(pulseTask);
            view.post(pulseTask);
        }
    }

    public void stop() {
        if (view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
            view.removeCallbacks(pulseTask);
        }
    }

    private Runnable pulseTask = new Runnable() {
        @Override
        public void run() {
            int width = view.getWidth(), height = view.getHeight();
            if (width > 0 && height > 0) {
                // The bitmap and background are captured on the first frame with a nonzero size.
                // The background is not read again because each frame replaces it with the drawn
                // bitmap.
                if (buffer == null) {
                    buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    background = view.getBackground();
                }
                buffer.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(buffer);
                if (background != null) {
                    background.draw(canvas);
                }
                canvas.drawCircle(width / 2f, height / 2f, width * radius, paint);
                view.setBackground(new BitmapDrawable(view.getResources(), buffer));
                if (growing) {
                    radius += PULSE_DELTA;
                    // When a step takes the radius past 0.40 it is undone and the circle starts
                    // shrinking; below 0.25 it turns back the same way, so the radius stays in
                    // range.
                    if (radius > PULSE_RADIUS_MAX) {
                        growing = false;
                        radius -= PULSE_DELTA;
                    }
                } else {
                    radius -= PULSE_DELTA;
                    if (radius < PULSE_RADIUS_MIN) {
                        radius += PULSE_DELTA;
                        growing = true;
                    }
                }
            }
            // The task reposts itself even while the view has no size, until stop removes it.
            view.postDelayed(this, PULSE_INTERVAL);
        }
    };
}
