package com.brivanix.kuaiya.ui.activity.recordacting.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.data.VideoClipInfo;
import com.brivanix.kuaiya.util.ScreenInfo;

/**
 * Seek bar that paints its own track beneath the standard drawing. A translucent line spans the
 * track, and once setMaterial runs, each clip part gets one equal-width colored segment. Sizes
 * come from the screen width at construction, so the track is the screen width minus 24dp whatever
 * the view's real width. The base class draws last, so its thumb sits on top.
 */
public class MaterialSeekBar extends AppCompatSeekBar {

    private Paint backgroundPaint;

    private Paint playedPaint;

    private Paint selectedPaint;

    private Segment[] segments;

    private float strokeWidth;

    private int trackWidth;

    private float strokeDp = 5;

    private float centerY;

    private int screenWidth;

    public MaterialSeekBar(Context context) {
        this(context, null);
    }

    public MaterialSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public MaterialSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        screenWidth = ScreenInfo.get().screenWidth;
        trackWidth = screenWidth - ScreenInfo.dp(24.0F);
        strokeWidth = ScreenInfo.dp(strokeDp);
        // This equals dp(16) minus half the stroke; if dp(16) is 32 and the stroke is 10, centerY
        // is 32 - 10 + 5 = 27, so a 10-pixel line spans 22 to 32.
        centerY = ScreenInfo.dp(16.0F) - strokeWidth + strokeWidth / 2;
        initPaints();
    }

    private void initPaints() {
        playedPaint = new Paint();
        playedPaint.setColor(Color.parseColor("#FF33C5FF"));
        playedPaint.setStrokeWidth(strokeWidth);

        selectedPaint = new Paint();
        // playedPaint and selectedPaint get the same color here, so the two kinds of segment look
        // alike.
        selectedPaint.setColor(Color.parseColor("#FF33C5FF"));
        selectedPaint.setStrokeWidth(strokeWidth);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#66FFFFFF"));
        backgroundPaint.setStrokeWidth(strokeWidth);
    }

    public void setMaterial(VideoClipDetails clipDetails) {
        // Returning here leaves segments as they were, so a clip with no parts keeps whatever
        // segments an earlier call built.
        if (clipDetails.parts == null || clipDetails.parts.length == 0) {
            return;
        }
        segments = new Segment[clipDetails.parts.length];
        // Integer division: a track of 1032 pixels with 5 parts gives 206 each, so the last
        // segment ends at 1030 and 2 pixels of background stay uncovered.
        int segmentWidth = trackWidth / segments.length;
        for (int i = 0; i < clipDetails.parts.length; i++) {
            segments[i] = createSegment(clipDetails, clipDetails.parts[i], i, segmentWidth);
        }
        invalidate();
    }

    // Each part gets an equal slice of the track; parts matching the first role use playedPaint
    private Segment createSegment(VideoClipDetails clips, VideoClipInfo part, int index, int segmentWidth) {
        Segment segment = new Segment();
        segment.start = index * segmentWidth;
        segment.end = (index+1) * segmentWidth;
        // Requires roles to have at least one entry; each part's resolution field is compared with
        // the first role's name to pick its paint.
        if (clips.roles[0].name.equals(part.resolution)) {
            segment.paint = playedPaint;
        } else {
            segment.paint = selectedPaint;
        }
        return segment;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Background first, then segments over it, then super.onDraw, so the base seek bar's own
        // drawing ends up on top.
        canvas.drawLine(0, centerY, trackWidth, centerY, backgroundPaint);

        if (segments != null && segments.length != 0) {
            for (Segment s : segments) {
                canvas.drawLine(s.start, centerY, s.end, centerY, s.paint);
            }
        }

        super.onDraw(canvas);
    }

    private class Segment {
        public int start;
        public int end;
        public Paint paint;
    }
}
