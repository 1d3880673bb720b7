/*
 * A TextView that shows an edit icon at its right end while enabled and removes all compound
 * drawables when disabled.
 */
package com.brivanix.kuaiya.es.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

public class DmTextView extends TextView {
	private Drawable editIcon;

	public DmTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DmTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DmTextView(Context context) {
		super(context);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The icon is loaded on the first enable and reused afterwards.
			// setCompoundDrawablesWithIntrinsicBounds sizes it from the drawable itself.
			if (editIcon == null) {
				editIcon = getContext().getResources().getDrawable(
						R.drawable.zapya_common_edit_white_selector);
			}
			setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
		} else {
			setCompoundDrawables(null, null, null, null);
		}
	}
}
