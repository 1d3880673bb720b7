/*
 * List preference shown with the app's row layout, with its widget frame hidden and the current
 * entry label as summary. Clicking the row does nothing, so the choice dialog is not opened by a
 * tap. The icon depends on the key, and position 0 hides the divider.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.kuaiya.R;

public class DmListPreference extends ListPreference {
	private int position = 1;

	public DmListPreference(Context context) {
		super(context);
		init(null);
	}

	public DmListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.DmPreference);
		// A position of 0 hides the divider in onBindView.
		position = a.getInt(R.styleable.DmPreference_dmPrefPosition, 0);
		a.recycle();
		setLayoutResource(R.layout.dm_listpreference);
	}

	/**
	 * Empty, so the ListPreference dialog does not open when the row is tapped.
	 */
	@Override
	protected void onClick() {
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		((LinearLayout)view.findViewById(android.R.id.widget_frame)).setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		initIcon(view);
		View divider = view.findViewById(R.id.divider);
		switch (position) {
		case 0:
			divider.setVisibility(View.GONE);
			break;
		case 1:
		case 2:
			break;
		}
		// The summary is reset to the selected entry's label on every bind; getEntry is null when
		// the value matches no entry.
		setSummary(getEntry());
	}
	
	/**
	 * Only dm_default_disk gets its own icon; every other key uses the default one.
	 */
	private void initIcon(View view){
		int iconResId = R.drawable.zapya_img_setting_3gfenxiang;
		String pref = getKey();
		if("dm_default_disk".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_defaultstorage;
		}
		
		ImageView imageView = (ImageView) view.findViewById(R.id.preference_icon);
		if(imageView!=null){
			imageView.setImageResource(iconResId);
		}
	}
}
