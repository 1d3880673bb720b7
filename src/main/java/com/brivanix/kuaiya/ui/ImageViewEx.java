/*
 * ImageView that skips layout requests while a bitmap is being set and drops its image when it
 * leaves the window.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {
	
	// false while a bitmap is being set, to skip the layout pass it triggers
	private boolean layoutEnabled=true;

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears both the bitmap and the drawable through super before detaching, so the detached
		// view no longer holds the image.
		super.setImageBitmap(null);
		super.setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		layoutEnabled = false;
		super.setImageBitmap(bm);
		layoutEnabled = true;
	}

	@Override
	public void requestLayout() {
		// Only setImageBitmap turns this off; other image setters still request layout.
		if(layoutEnabled) {
			super.requestLayout();
		}
	}
}
