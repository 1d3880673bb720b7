/*
 * A ViewPager that shares horizontal drags with the zoomable page in mCurrentView.
 * handleMotionEvent stores the first pointer's down point in last, and on move or up it returns
 * the offset from that point. Both touch methods let the pager act when the page allows scrolling,
 * or when the page sits at an edge and the drag heads away from that edge. With no current view
 * the pager behaves as usual.
 */
package com.brivanix.pic.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

	/**
	 * Set only on ACTION_DOWN, so a move or up needs a prior down.
	 */
	PointF last;
	public TouchImageView mCurrentView;
	public UrlTouchImageView mCurrentGroupView;
	private boolean multiTouched;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryViewPager(Context context) {
		super(context);
	}
	
	private float[] handleMotionEvent(MotionEvent event) {
		float[] difference = null;
		
		// Masking strips the pointer index bits, so secondary pointer events compare as their base
		// action.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				last = new PointF(event.getX(0), event.getY(0));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
				// falls through: the final offset is computed like a move
			case MotionEvent.ACTION_MOVE:
				PointF curr = new PointF(event.getX(0), event.getY(0));
				difference = new float[2];
				// Down at x=300 and a move to x=220 give difference[0] = -80, a leftward drag.
				difference[0] = curr.x - last.x;
				difference[1] = curr.y - last.y;
				break;
		}
		
		return difference;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (mCurrentView == null) {
			result = super.onTouchEvent(event);
		} else {
			// ACTION_UP always reaches the pager so it can settle a drag, even if a branch below
			// sends it a second time.
			if ((MotionEvent.ACTION_MASK & event.getAction()) == MotionEvent.ACTION_UP) {
				super.onTouchEvent(event);
			}
			float[] difference = handleMotionEvent(event);
			if (mCurrentView.pagerCanScroll()) {
				result = super.onTouchEvent(event);
			} else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
				result = super.onTouchEvent(event);
			} else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
				result = super.onTouchEvent(event);
			} else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				result = super.onTouchEvent(event);
			}
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if (mCurrentView == null) {
			// An exception from the superclass is swallowed and counts as not intercepting.
			try {
				result = super.onInterceptTouchEvent(event);
			} catch (Exception e) {
			}
		} else {
			if ((MotionEvent.ACTION_MASK & event.getAction()) == MotionEvent.ACTION_UP) {
				try {
					super.onInterceptTouchEvent(event);
				} catch (Exception e) {
				}
			}
			float[] difference = handleMotionEvent(event);
			if (mCurrentView.pagerCanScroll()) {
				result = true;
			} else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
				result = true;
			} else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
				result = true;
			} else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				result = true;
			} else {
				result = false;
			}
			if (result) {
				try {
					// Even when the page allows it, the pager intercepts only if its own logic
					// agrees, and a thrown exception counts as no.
					result = super.onInterceptTouchEvent(event);
				} catch (Exception e) {
					result = false;
				}
			}
		}
		return result;
	}
}
