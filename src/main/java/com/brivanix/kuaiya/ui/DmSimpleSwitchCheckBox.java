/*
 * CheckBox that draws one of two switch bitmaps in place of its normal look and sizes itself to
 * the "on" bitmap. The bitmaps are decoded once and shared by every instance.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.brivanix.kuaiya.R;

public class DmSimpleSwitchCheckBox extends CheckBox {

	private Paint paint;
	/**
	 * Static, so all instances share one pair of bitmaps, decoded through the resources of the
	 * first view built.
	 */
	private static Bitmap onBitmap;
	private static Bitmap offBitmap;

	public DmSimpleSwitchCheckBox(Context context) {
		super(context);
		initResources();
	}

	public DmSimpleSwitchCheckBox(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initResources();
	}

	public DmSimpleSwitchCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	private void initResources() {
		paint = new Paint();
		// Only onBitmap is tested because both bitmaps are always decoded together.
		if(onBitmap==null){
			onBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.mine_seitch_on);
			offBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.mine_seitch_off);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws only the bitmap, at the top-left corner, with no text and no padding.
		if (isChecked()) {
			canvas.drawBitmap(onBitmap, 0, 0, paint);
		} else {
			canvas.drawBitmap(offBitmap, 0, 0, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, and the size is always the on bitmap's pixel size, which
		// the off bitmap shares.
		setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
	}

}
