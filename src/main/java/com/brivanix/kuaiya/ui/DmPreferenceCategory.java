/*
 * Preference category header drawn with the app's category layout; all three constructors apply
 * it.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.brivanix.kuaiya.R;

public class DmPreferenceCategory extends PreferenceCategory {

	public DmPreferenceCategory(Context context) {
		super(context);
		initView(null);
	}
	
	public DmPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	public DmPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		// Set after the superclass constructor, so it replaces the default category layout; the
		// attrs argument is not read.
		setLayoutResource(R.layout.dm_preference_category);
	}

}
