/*
 * A seek bar that also paints the recording timeline across the full screen width. Segment
 * positions are thousandths of that width. onDraw paints, in order, a grey background line,
 * earlier segments in solid orange, the last segment with a four-colour gradient, and then every
 * overlap between two segments in a dark translucent grey. super.onDraw runs last, so the seek
 * bar's own thumb and track are drawn on top. setRecordData keeps a reference to the caller's list
 * and redraws.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.Wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundSegment;
import com.brivanix.kuaiya.util.ScreenInfo;

import java.util.ArrayList;

/**
 * 自定义录制工具显示时间的进度条
 */
public class RecordTimeView extends AppCompatSeekBar {
    private Paint recordPaint, gradientPaint, segmentPaint, backgroundPaint;
    private int viewWidth;
    private float strokeDp = 4;
    private float strokeWidth;
    private float centerY;
    private int[] gradientColors;
    private ArrayList<SoundSegment> recordData;

    public RecordTimeView(Context context) {
        this(context, null);
    }

    public RecordTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public RecordTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        // Uses the screen width, not the measured width, so the timeline assumes the view spans
        // the whole screen.
        viewWidth = ScreenInfo.getInstance().screenWidth;
        strokeWidth = dpToPx(strokeDp);
        // Example: with a 4dp stroke this gives 15 − 4 + 2 = 13dp, the centre of a stroke whose
        // bottom edge sits at 15dp.
        centerY = dpToPx(15) - strokeWidth + (strokeWidth / 2);
        gradientColors = new int[]{Color.parseColor("#ffb357"), Color.parseColor("#f9385d"), Color.parseColor("#7e30ff"), Color.parseColor("#33c5ff")};
        initPaints();
    }

    /**
     * 设置绘图画笔
     */
    private void initPaints() {
        recordPaint = new Paint();
        recordPaint.setColor(Color.parseColor("#ffaf57"));
        recordPaint.setStrokeWidth(dpToPx(strokeDp));

        gradientPaint = new Paint();
        gradientPaint.setStrokeWidth(dpToPx(strokeDp));

        segmentPaint = new Paint();
        segmentPaint.setColor(Color.parseColor("#cc3c3c3c"));
        segmentPaint.setStrokeWidth(dpToPx(strokeDp));

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#e6636363"));
        backgroundPaint.setStrokeWidth(dpToPx(strokeDp));
    }

    /**
     * 设置分段录制数据
     * @param data 录制的一段段的sound插入到视频中的数据数组
     */
    public void setRecordData(ArrayList<SoundSegment> data) {
        recordData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // background
        canvas.drawLine(0, centerY, viewWidth, centerY, backgroundPaint);
        // draw color
        if (recordData != null && !recordData.isEmpty()) {
            // Stops one short of the end, because the last segment is drawn separately with the
            // gradient.
            for (int i = 0; i < recordData.size() - 1; i++) {
                SoundSegment segment = recordData.get(i);
                canvas.drawLine(startX(segment), centerY, endX(segment), centerY, recordPaint);
            }
            // last record
            SoundSegment lastRecord = recordData.get(recordData.size() - 1);
            int lastStartX, lastEndX;
            lastStartX = startX(lastRecord);
            lastEndX = endX(lastRecord);
            // Segments longer than one unit lose viewWidth/100 px at the right end; on a 1080 px
            // screen that is 10 px.
            if (lastRecord.end - lastRecord.start > 1) {
                lastEndX -= (viewWidth / 100);
            }
            // lineargradient效果
            LinearGradient gradient = new LinearGradient(lastStartX, centerY, lastEndX, centerY, gradientColors, null, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            canvas.drawLine(lastStartX, centerY, lastEndX, centerY, gradientPaint);
            // draw overlap
            for (SoundSegment a : recordData) {
                for (SoundSegment b : recordData) {
                    if (a.index == b.index) {
                        continue;
                    }
                    int start = a.start, end = a.end;
                    // Example: a = [200,500] and b = [100,300] gives [200,300]; b = [300,400]
                    // gives [300,400]; b = [400,600] gives [400,500]; b = [100,600] keeps all of
                    // a.
                    if (b.start <= start) {
                        if (start < b.end && b.end <= end) {
                            // b.start -- a.start -- b.end -- a.end
                            end = b.end;
                        } else if (b.end <= end) {
                            // b 在 a 之前，无重叠
                            start = 0;
                            end = 0;
                        }
                        // 否则 a 完全在 b 之内
                    } else if (start < b.start && b.start <= end) {
                        // a.start -- b.start
                        if (b.end <= end) {
                            // -- b.end -- a.end
                            start = b.start;
                            end = b.end;
                        } else {
                            // -- a.end -- b.end
                            start = b.start;
                        }
                    } else {
                        start = 0;
                        end = 0;
                    }

                    // An empty range means "no overlap"; a region beginning at 0 is still
                    // drawn.
                    if (end > start) {
                        int endPixel = toPixel(end);
                        // An overlap that ends where the last segment ends is trimmed like the
                        // gradient line, so the two stay aligned.
                        if (end == lastRecord.end) {
                            if (end- start > 1) {
                                endPixel -= (viewWidth / 100);
                            }
                        }
                        canvas.drawLine(toPixel(start), centerY, endPixel,
                                centerY, segmentPaint);
                    }
                }
            }

        }
        super.onDraw(canvas);
    }

    private int startX(SoundSegment clip) {
        return toPixel(clip.start);
    }

    private int endX(SoundSegment clip) {
        return toPixel(clip.end);
    }

    /**
     * Example: 250 units on a 1080 px screen → 250 / 1000 × 1080 = 270 px.
     */
    private int toPixel(int duration) {
        return (int) (duration / 1000f * viewWidth);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
