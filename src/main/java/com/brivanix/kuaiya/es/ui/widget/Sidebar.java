/*
 * A vertical index strip that draws "*", "#" and A–Z in equal bands from top to bottom. A touch
 * maps the finger's y position to a letter, shows it in a floating header found in the parent by
 * id, and reports it to the listener. Letter updates and listener calls happen only after
 * setListView has been given a non-null list. The pressed background shows from ACTION_DOWN until
 * ACTION_UP or ACTION_CANCEL.
 */
package com.brivanix.kuaiya.es.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.FileUtils;

public class Sidebar extends View {
	private OnLetterChangedListener onLetterChangedListener;
	private String[] letters = { "*", "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };

	private Paint paint;
	private float letterHeight;
	private ListView listView;
	private TextView headerView;
	private Context context;

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(FileUtils.dpToPx(context, 10.0F));
	}

	public void setOnLetterChangedListener(
			OnLetterChangedListener onLetterChangedListener) {
		this.onLetterChangedListener = onLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float letterX = getWidth() / 2;
		// This is integer division, and the result is also used by getLetterIndex, so touch
		// mapping depends on a draw having happened. For example, a height of 560 gives 20 per
		// letter. Letter i has its baseline at the bottom of its band, at letterHeight*(i+1).
		letterHeight = getHeight() / letters.length;
		for (int i = letters.length - 1; i > -1; i--) {
			float letterY = letterHeight * (i + 1);
			canvas.drawText(letters[i], letterX, letterY, paint);
		}
	}

	/**
	 * Converts y to a band index and clamps it to the array. For example, with 20-pixel bands,
	 * y=45 gives index 2 ("A"); a negative y gives "*", and a y past the bottom gives "Z".
	 */
	private int getLetterIndex(float y) {
		int letterIndex = (int) (y / letterHeight);
		if (letterIndex < 0) {
			letterIndex = 0;
		}
		if (letterIndex > letters.length - 1) {
			letterIndex = letters.length - 1;
		}
		return letterIndex;
	}

	private void setHeaderTextAndscroll(MotionEvent event) {
		if (listView != null) {
			String letter = letters[getLetterIndex(event.getY())];
			headerView.setText(letter);
			if (onLetterChangedListener != null) {
				onLetterChangedListener.onLetterChanged(letter);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumeEvent = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The header is looked up in the parent on the first press and cached for later
			// events.
			if (headerView == null) {
				headerView = (TextView) ((View) getParent())
						.findViewById(R.id.floating_header);
			}
			setHeaderTextAndscroll(event);
			headerView.setVisibility(View.VISIBLE);
			setBackgroundResource(R.drawable.easemod_sidebar_background_pressed);
			break;
		case MotionEvent.ACTION_MOVE:
			setHeaderTextAndscroll(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			headerView.setVisibility(View.INVISIBLE);
			setBackgroundColor(Color.TRANSPARENT);
			break;
		default:
			consumeEvent = super.onTouchEvent(event);
		}
		return consumeEvent;
	}

	public static interface OnLetterChangedListener {
		public void onLetterChanged(String letter);
	}
}
