/*
 * Shows the user's own profile layout in a window without a title bar; back navigation depends on
 * where the screen was opened from.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;

public class DmSelfProfileActivity extends BaseStatusBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easemod_self_profile_layout);
	}

	@Override
	public void onBackPressed() {
		// When launched with extra from equal to 4, back opens MainActivity instead of returning
		// to the previous screen.
		if (getIntent().hasExtra("from")
				&& getIntent().getIntExtra("from", -1) == 4) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			finish();
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
