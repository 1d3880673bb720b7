/*
 * Animates a decorative sound wave from fixed height tables and random speeds; it does not read
 * any audio input. Bars are spaced across the screen width. Each bar draws an upper gradient line
 * rising from baseY and a translucent mirrored line falling from mirrorY. Every onDraw advances
 * each bar's height. start() begins an 80 ms refresh loop on a WeakHandler that invalidates and
 * reschedules while running is true; stop() only clears the flag, so the loop ends after the next
 * message.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.Wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.util.WeakHandler;

import java.util.ArrayList;
import java.util.Random;

/**
 * ========== 实现录制时声音波纹效果 ==========
 */
public class RecordWaveView extends View {
    private static int MSG_REFRESH = 0;
    // 刷新间隔（毫秒）
    private static int refreshDelayMs = 80;

    private Paint upperPaint, lowerPaint;

    private ArrayList<WaveBar> bars;
    private ArrayList<LinearGradient> upperGradients, lowerGradients;
    /**
     * barCount, barWidth and barGap are in pixels; baseY is the upper lines' baseline and mirrorY
     * is the lower lines' top.
     */
    private int barCount, barWidth, baseY, mirrorY, barGap;
    private WaveHandler handler;
    private boolean running;

    public RecordWaveView(Context context) {
        this(context, null);
    }

    public RecordWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public RecordWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void start() {
        if (!running) {
            running = true;
            // Clearing queued refreshes first keeps a single loop running after a quick stop and
            // start.
            handler.removeMessages(MSG_REFRESH);
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    public void stop() {
        if (running) {
            // A refresh already queued still invalidates once more, but it does not reschedule.
            running = false;
        }
    }
    //初始化函数
    private void initialize() {
        initDimens();
        initGradients();
        initBars();
        initHandler();
    }

    private void initDimens() {
        barWidth = FileUtils.dipToPx(2f, getResources());
        barGap = FileUtils.dipToPx(2.5f, getResources());
        // Example: barWidth 6 and barGap 8 on a 1080 px screen → (1080 − 8) / 14 = 76 bars.
        barCount = (ScreenInfo.getInstance().screenWidth - barGap) / (barWidth + barGap);
        baseY = FileUtils.dipToPx(40f, getResources());
        mirrorY = FileUtils.dipToPx(42.5f, getResources());
    }

    private void initGradients() {
        upperPaint = new Paint();
        upperPaint.setStrokeWidth(barWidth);
        upperPaint.setStrokeCap(Paint.Cap.ROUND);

        upperGradients = new ArrayList<>();
        int[] upperColors = new int[]{Color.parseColor("#f9385d"), Color.parseColor("#ffb357")};
        for (int i = 0; i < barCount; i++) {
            // Centre of bar i; example: width 6 and gap 8 give x = 14 − 3 = 11 for i = 0, and the
            // next bar at 25.
            int x = (i + 1) * (barWidth + barGap) - barWidth / 2;
            // Runs from baseY up to the top, so the colour follows the bar's height rather than
            // its position.
            LinearGradient upperGradient = new LinearGradient(x, baseY, x, 0, upperColors, null, Shader.TileMode.CLAMP);
            upperGradients.add(upperGradient);
        }

        lowerPaint = new Paint();
        lowerPaint.setStrokeWidth(barWidth);
        lowerPaint.setStrokeCap(Paint.Cap.ROUND);

        lowerGradients = new ArrayList<>();
        int[] lowerColors = new int[]{Color.parseColor("#407e30ff"), Color.parseColor("#4033c5ff")};
        for (int i = 0; i < barCount; i++) {
            int x = (i + 1) * (barWidth + barGap) - barWidth / 2;
            // Spans from mirrorY down by baseY, matching the longest lower line.
            LinearGradient lowerGradients = new LinearGradient(x, mirrorY, x, mirrorY + baseY, lowerColors, null, Shader.TileMode.CLAMP);
            this.lowerGradients.add(lowerGradients);
        }
    }

    private void initBars() {
        int[] heights = new int[]{
                9, 9, 33, 57, 37, 28, 11, 7, 6, 12, 23, 18, 9, 9, 22, 28,
                9, 22, 28, 34, 25, 38, 26, 38, 12, 20, 15, 11,
                11, 13, 9, 22, 28, 34, 25, 38, 26, 56, 12, 20,
                15, 11, 35, 61, 15, 24, 32, 39, 50, 17, 20, 27,
                66, 27, 47, 39, 27, 28, 13, 16, 19, 37, 54, 46,
                78, 39, 26, 35, 26, 66, 24, 35, 28, 7
        };
        int[] changedHeights = new int[]{
                57, 37, 11, 9, 7, 9, 28, 33, 23, 18, 6, 9, 9, 12, 9, 22,
                28, 11, 11, 15, 20, 12, 38, 26, 38, 25, 34, 28,
                22, 11, 15, 20, 12, 56, 26, 38, 25, 34, 28, 22,
                9, 13, 28, 27, 39, 47, 27, 66, 27, 20, 17, 50,
                39, 32, 24, 15, 61, 35, 7, 28, 35, 24, 66, 26,
                35, 26, 39, 78, 46, 54, 37, 19, 16, 13
        };
        bars = new ArrayList<>();
        int heightLength = heights.length;
        WaveBar bar;
        for (int i = 0; i < barCount; i++) {
            bar = new WaveBar();
            bar.x = (i + 1) * (barWidth + barGap) - barWidth / 2;

            // Table values are on a scale of 80 mapped onto 40dp, so 80 becomes the full 40dp; i %
            // heightLength repeats both tables when there are more bars than entries.
            bar.maxHeight = heights[i % heightLength] / 80f * FileUtils.dipToPx(40f, getResources());
            bar.minHeight = changedHeights[i % heightLength] / 80f * FileUtils.dipToPx(40f, getResources());
            // nextInt(15) gives 0–14, so each half swing takes 5 to 19 steps; equal heights give
            // speed 0 and a still bar.
            bar.speed = (Math.abs(bar.maxHeight - bar.minHeight)) / (5 + new Random().nextInt(15));
            // The bar starts at maxHeight and first moves toward minHeight, rising or falling as
            // needed.
            bar.rising = bar.minHeight > bar.maxHeight;
            bar.currentHeight = bar.maxHeight;

            bars.add(bar);
        }
    }

    private void initHandler() {
        handler = new WaveHandler(this);
    }
/**实现刷新时波的高低**/
    @Override
    protected void onDraw(Canvas canvas) {

        WaveBar bar;
        for (int i = 0; i < barCount; i++) {
            bar = bars.get(i);

            upperPaint.setShader(upperGradients.get(i));
            // nextHeight is called once here and once for the lower line, so every bar advances
            // two steps per frame and its two halves differ by one step.
            canvas.drawLine(bar.x, baseY, bar.x, baseY - bar.nextHeight(), upperPaint);

            lowerPaint.setShader(lowerGradients.get(i));
            canvas.drawLine(bar.x, mirrorY, bar.x, mirrorY + bar.nextHeight(), lowerPaint);
        }
    }

    private class WaveBar {

        public float x;
        public float maxHeight;
        public float minHeight;
        public float currentHeight;
        public boolean rising;
        public float speed;

        /**
         * A step can overshoot the bound by up to one speed before the direction flips.
         */
        public float nextHeight() {
            if (rising) {
                currentHeight += speed;
                if (currentHeight >= Math.max(maxHeight, minHeight)) {
                    rising = false;
                }
            } else {
                currentHeight -= speed;
                if (currentHeight <= Math.min(maxHeight, minHeight)) {
                    rising = true;
                }
            }

            return currentHeight;
        }
    }

    private static class WaveHandler extends WeakHandler<RecordWaveView> {
        public WaveHandler(RecordWaveView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordWaveView view = getOwner();
            // When the view has been collected, nothing is rescheduled and the loop ends.
            if (view == null) {
                return;
            }
            if (msg.what == MSG_REFRESH) {
                view.invalidate();
                if (view.running) {
                    sendEmptyMessageDelayed(MSG_REFRESH, refreshDelayMs);
                }
            }
        }
    }
}
