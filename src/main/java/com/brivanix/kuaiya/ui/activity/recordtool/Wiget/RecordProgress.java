/*
 * Draws the recording markers on a timeline that is 1000 units wide: a seek line, and for each
 * recorded segment a start line, a bar and an end line. Segments live in a SparseArray keyed by
 * the caller's index. addRecord and removeLastRecord change that array and post a redraw.
 * onMeasure sets pixelsPerUnit, so setSeekBarPosition and the segment positions only map to real
 * pixels once the view has been measured. onDraw picks the "last" drawables for the final segment
 * and the "normal" ones for every earlier segment.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.Wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundSegment;

import java.util.concurrent.atomic.AtomicBoolean;

/*
* CLASSNAME: RecordProgress
* 说明：
*在时间轴上显示当前位置的箭头
*对录制的每一个片段的起始结束进行标记
*/
public class RecordProgress extends View {

    /**
     * Display density, used to turn dp widths and insets into pixels.
     */
    public float density;
    /**
     * Pixels per timeline unit (measured width / 1000); stays 0 until the first onMeasure.
     */
    public float pixelsPerUnit;
    private int seekX;
    //录制的分段
    private SparseArray<SoundSegment> records = new SparseArray<>();
    //录制模式
    AtomicBoolean recordMode = new AtomicBoolean(false);
    private Drawable lastStartDrawable, normalStartDrawable, lastEndDrawable, normalEndDrawable, seekDrawable, activeStartDrawable, activeEndDrawable;
    /**
     * Right edge in pixels of the segment being drawn; onDraw writes it and drawEnd reads it, so
     * it must be set before drawEnd runs.
     */
    private int segmentEnd;

    public RecordProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawables are read from styleable indices 0–3 (normal and last start/end) and 5 (seek
        // line).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customView);
        a.getColor(4, 0x000fffff);
        lastStartDrawable = a.getDrawable(1);
        normalStartDrawable = a.getDrawable(0);
        lastEndDrawable = a.getDrawable(3);
        normalEndDrawable = a.getDrawable(2);
        seekDrawable = a.getDrawable(5);
        // Until onDraw chooses per segment, the active drawables default to the last-segment ones.
        activeStartDrawable = lastStartDrawable;
        activeEndDrawable = lastEndDrawable;
        a.recycle();
        density = getResources().getDisplayMetrics().density;
    }

    /*
    * 分段信息
    * */
    public SparseArray<SoundSegment> getProgressArray() {
        return records;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured width of 1080 px gives 1.08 px per unit, so unit 500 maps to x =
        // 540.
        pixelsPerUnit = getMeasuredWidth() / 1000f;
    }

    private void drawStart(int startPix, Canvas canvas) {
        activeStartDrawable.setBounds(startPix, 0, startPix + (int) (2 * density), getMeasuredHeight());
        activeStartDrawable.draw(canvas);
    }

    private void drawSeek(int seekPix, Canvas canvas) {
        seekDrawable.setBounds(seekPix, 0, seekPix + (int) (2 * density), getMeasuredHeight());
        seekDrawable.draw(canvas);
    }

    private void drawEnd(int start, Canvas canvas) {
        // Fills the span from start to segmentEnd, inset 8dp from the top and bottom, so it sits
        // inside the full-height marker lines.
        activeEndDrawable.setBounds(start, (int) (8 * density), segmentEnd, getMeasuredHeight() - (int) (8 * density));
        activeEndDrawable.draw(canvas);
    }

    /*
 * 添加分段信息
 * */
    public void addRecord(int which, int start, int end) {
        if (records == null) {
            return;
        }
        SoundSegment record = new SoundSegment(which, start, end);
        // A key that is already present replaces its segment; a new key is appended.
        if (records.get(which) != null) {
            records.setValueAt(which, record);
        } else {
            records.append(which, record);
        }
        postInvalidate();
    }

    public void setSeekBarPosition(int seeking) {
        // Converted to pixels immediately, so a later width change does not move the seek line
        // until this is called again.
        seekX = (int) (seeking * pixelsPerUnit);
        postInvalidate();

    }

    //    返回最后一条记录
    public SoundSegment getLastRecordData() {
        SoundSegment record = null;
        if (records != null) {
            try {
                int size = records.size();
                // Looks up the key size-1, so the result is the last segment only while keys run
                // 0..size-1; SparseArray.get returns null when the key is absent.
                record = records.get(size - 1);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Debug-F: there index no this index");
            }
        }
        return record;
    }

    public void setRecordMark(boolean recordMode) {
        this.recordMode.set(recordMode);
    }

    //    删除最后一条记录
    public void removeLastRecord() {
        try {
            int size = records.size();
            // SparseArray keeps its keys sorted, so removeAt(size-1) drops the entry with the
            // highest key.
            records.removeAt(size - 1);
            postInvalidate();
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Debug-F: there index is outOfRange");
        }

    }

    public int getCurrentEndPix() {
        int endPix = 0;
        if (records.size() > 0) {
            // The last segment's end in pixels plus one density step; example: end 500, 1.08
            // px/unit, density 3 → 540 + 3 = 543.
            endPix = (int) (records.get(records.size() - 1).end * pixelsPerUnit + (int) density);
        }
        return endPix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The seek line is hidden while record mode is set.
        if (!recordMode.get()) {
            drawSeek(seekX, canvas);
        }
        int size = records.size();
        int startPix;
        for (int i = 0; i < size; i++) {

            // Segments are fetched by key i from 0 to size-1.
            SoundSegment sg = records.get(i);
            startPix = (int) (sg.start * pixelsPerUnit);
            segmentEnd = (int) (sg.end * pixelsPerUnit);
            if (i == size - 1) {
                activeEndDrawable = lastEndDrawable;
                activeStartDrawable = lastStartDrawable;

            } else {
                activeEndDrawable = normalEndDrawable;
                activeStartDrawable = normalStartDrawable;
            }
            drawStart(startPix, canvas);
            drawEnd(startPix, canvas);
            // The end marker reuses the start drawable, placed at segmentEnd.
            drawStart(segmentEnd, canvas);
        }
    }

}
