/*
 * Check-box preference drawn with the app's row layout and a simple checkbox widget. A layout-type
 * attribute picks the normal or the hidden row layout. In the hidden layout, clicks on the row are
 * ignored and only the widget frame toggles the checkbox. User toggles pass through the
 * preference's change listener before being stored, and an icon is chosen from the key on each
 * bind.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;

public class DmCheckBoxPreference extends CheckBoxPreference implements
		CompoundButton.OnCheckedChangeListener {

	private View divider;
	/**
	 * Set from dmPrefPosition in init, defaulting to 0 there; 0 hides the divider at bind time.
	 */
	private int position = 1;
	private CheckBox checkboxView;
	/**
	 * True when dmPrefLayoutType is 0, which is also its default.
	 */
	private boolean isNomal = true;

	public DmCheckBoxPreference(Context context) {
		super(context);
		init(null);
	}

	public DmCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DmCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * The divider reference exists only after onCreateView, so a call made before then does
	 * nothing.
	 */
	public void setFootLine(int visible) {
		if(divider!=null){
			divider.setVisibility(visible);
		}
	}

	private void init(AttributeSet attrs) {
		// The one-argument constructor passes null attrs, and the attributes then fall back to
		// their defaults: position 0 and the normal layout.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.DmPreference);
		position = a.getInt(R.styleable.DmPreference_dmPrefPosition, 0);
		isNomal = a.getInteger(R.styleable.DmPreference_dmPrefLayoutType, 0) == 0 ? true : false;
		int useResId = isNomal ? R.layout.dm_preference
				: R.layout.dm_preference_hiden;
		a.recycle();
		setWidgetLayoutResource(R.layout.dm_preference_simplecheckbox_widget);
		setLayoutResource(useResId);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View parentView = super.onCreateView(parent);
		ImageView iconImgView = (ImageView) parentView
				.findViewById(R.id.dm_preference_widget);
		divider = parentView.findViewById(R.id.divider);
		if (iconImgView != null) {
			iconImgView.setVisibility(View.GONE);
		}
		checkboxView = ((CheckBox) parentView.findViewById(android.R.id.checkbox));
		// Routes user taps on the checkbox into onCheckedChanged, so the change listener can veto
		// them.
		checkboxView.setOnCheckedChangeListener(this);
		// Row clicks are dropped in this mode (see onClick), so tapping the widget frame toggles
		// the checkbox instead.
		if (!isNomal) {
			parentView.findViewById(android.R.id.widget_frame)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							checkboxView.toggle();
						}
					});
		}
		return parentView;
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
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Acts only when the box differs from the stored value, which ignores echoes of the stored
		// state. If the listener rejects the change, the box is flipped back, and that second
		// callback matches the stored value and is ignored.
		if (isChecked() != isChecked) {
			if (callChangeListener(isChecked)) {
				setChecked(isChecked);
			} else {
				buttonView.setChecked(!isChecked);
			}
		}
	}

	@Override
	protected void onClick() {
		// Only the normal layout lets a click on the whole row toggle the value.
		if (isNomal) {
			super.onClick();
		}
	}
	
	/**
	 * Keys that match none of these cases keep the default icon; rows without a preference_icon
	 * view are left alone.
	 */
	private void initIcon(View view){
		int iconResId = R.drawable.zapya_img_setting_3gfenxiang;
		String pref = getKey();
		if("dm_pref_enable_beep_sound".equals(pref)
				||"dm_pref_notify_voice".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_shengyin;
		}else if("dm_pref_enable_vibrate".equals(pref)
				||"dm_pref_notify_vibration".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_zhendong;
		}else if("dm_mes_check".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_xinxiaoxi_guanfang;
		}else if("dm_pref_check_update".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_xinbanben;
		}else if("dm_default_disk".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_3gfenxiang;
		}else if("dm_set_msg_notify".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_xiaoxi;
		}else if("dm_set_ssid_setup".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_mingming;
		}else if("dm_pref_wifi_set".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_3gxiazai;
		}else if("dm_pref_host_set".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_3gfenxiang;
		}else if("dm_pref_show_hide_image".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_xianshiyincang;
		}else if("dm_pref_show_system_hide_file".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_systemhidefile;
		}else if("dm_use_password".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_mima;
		}else if("dm_pref_auto_inst".equals(pref)){
			iconResId = R.drawable.zapya_img_setting_zidonganzhuang;
		}
		
		ImageView imageView = (ImageView) view.findViewById(R.id.preference_icon);
		if(imageView!=null){
			imageView.setImageResource(iconResId);
		}
	}
}
