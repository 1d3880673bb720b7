/*
 * Shows another user's profile by hosting an OtherProfileFragment in fl_content and passing it the
 * userId extra from the launching Intent. The status bar is colored white, and on KitKat or later
 * the translucent status flag is also set.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;

/**
 * 显示他人的个人信息
 */
public class HCOtherProfileActivity extends BaseStatusBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_profile);
		Intent intent = getIntent();
		// The extra is passed to the fragment unchanged, so a missing extra gives the fragment a
		// null userId.
		String userId = intent.getStringExtra("userId");
		StatusBarUtils.setColor(this,"#ffffff");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window =getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			// OR-ing adds the flag while keeping the window's existing flags.
			attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(attributes);
        }
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		OtherProfileFragment otherProfileFragment = new OtherProfileFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		otherProfileFragment.setArguments(bundle);
		
		// This runs on every onCreate, including recreation, so any restored fragment in
		// fl_content is replaced by a new one. It also commits even after state has been saved.
		transaction.replace(R.id.fl_content, otherProfileFragment).commitAllowingStateLoss();
	}
	

}
