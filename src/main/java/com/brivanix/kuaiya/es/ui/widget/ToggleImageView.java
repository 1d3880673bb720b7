/*
 * An image view that rotates between 0 and 45 degrees around its centre. State 1 means unrotated
 * and state 2 means rotated. setCurMoreState plays the matching animation only when the requested
 * state differs from the current one.
 */
package com.brivanix.kuaiya.es.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ToggleImageView extends ImageView {

	private RotateAnimation expandAnimation;
	private RotateAnimation collapseAnimation;
	private int state;

	public ToggleImageView(Context context) {
		super(context);
		init();
	}

	public ToggleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		createAnimations();
		// Starts in state 1, which matches the unrotated image.
		state = 1;
	}

	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 只处理状态1和2，其他状态不作处理
	 * 
	 */
	public void setCurMoreState(int newState) {
		// toggleAnimation flips the state, so asking for the state already held plays nothing.
		if (newState == 1 || newState == 2) {
			if (state != newState) {
				toggleAnimation();
			}
		}
	}

	private void toggleAnimation() {
		if (state == 1) {
			startAnimation(expandAnimation);
			state = 2;
		} else {
			startAnimation(collapseAnimation);
			state = 1;
		}
	}

	private void createAnimations() {
		expandAnimation = new RotateAnimation(0, 45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		expandAnimation.setDuration(300);
		// Fill-after keeps the image at 45 degrees once the animation ends instead of snapping
		// back. collapseAnimation does the same at 0 degrees.
		expandAnimation.setFillAfter(true);

		collapseAnimation = new RotateAnimation(45, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		collapseAnimation.setDuration(300);
		collapseAnimation.setFillAfter(true);
	}
}
