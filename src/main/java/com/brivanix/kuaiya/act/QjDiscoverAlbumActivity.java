/*
 * Shows one album in a DiscoverAlbumFragment, with the album name in the toolbar title. onCreate
 * reads "albumId" and "albumName" from the intent, shows a toast and finishes when either is
 * missing, and otherwise wires the back button and adds the fragment with the album id set.
 */
package com.brivanix.kuaiya.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.util.MessageToast;
import com.brivanix.kuaiya.fgmt.DiscoverAlbumFragment;

public class QjDiscoverAlbumActivity extends BaseToolbarActivity {


	private FragmentManager fragmentManager;
	private DiscoverAlbumFragment albumFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_discover_album);
		Intent intent = getIntent();
		long albumId = intent.getLongExtra("albumId",0);
		String albumName = intent.getStringExtra("albumName");
		// An id of 0, which is also the default when the extra is absent, or an empty name means
		// no album; returning early skips all view setup.
		if (albumId == 0 || TextUtils.isEmpty(albumName)) {
			MessageToast.show(this, R.string.album_not_exist);
			finish();
			return;
		}

		TextView titleView = (TextView) findViewById(R.id.center_title);
		titleView.setText(albumName);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		albumFragment =  DiscoverAlbumFragment.newInstance("time");
		albumFragment.setAlbumId(albumId);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.content_layout, this.albumFragment);
		// The commit allows state loss, so it does not throw when the activity state has already
		// been saved.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after super.onDestroy, so the helper is notified once the activity teardown has
		// run.
		ActivityLifecycleHelper.onDestroyed(this);

	}
}
