/*
 * Plain preference row using the app's row layout. At bind time it hides the divider for position
 * 0 and always shows the dm_preference_widget image.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;

public class DmPreference extends Preference {
	private int position;

	public static int[] PREF_STATE_DRAWABLE = {};

	public static String[] noWidgetPreference = { "dm_pref_clear_cache",
			"dm_pref_check_update_now" };
	
	public DmPreference(Context context) {
		super(context);
		init(null);
	}

	public DmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DmPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.DmPreference);
		// Read once at construction; setPosition can override it, and the change shows at the next
		// bind.
		position = a.getInt(R.styleable.DmPreference_dmPrefPosition, 0);
		a.recycle();
		setLayoutResource(R.layout.dm_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View divider = view.findViewById(R.id.divider);
		switch (position) {
		case 0:
			divider.setVisibility(View.GONE);
			break;
		case 1:
		case 2:
			break;
		}
		ImageView imgView = (ImageView) view
				.findViewById(R.id.dm_preference_widget);
		// The image is made visible on every bind; DmCheckBoxPreference hides this same view from
		// the shared dm_preference layout.
		imgView.setVisibility(View.VISIBLE);
	}

	public void setPosition(int position) {
		// Takes effect when the row is next bound, since only onBindView reads the position.
		this.position = position;
	}

}
