package com.brivanix.kuaiya.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.AppController;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.prefs.DmPreferences;
import com.brivanix.library.util.AppInfoUtils;
import com.brivanix.library.util.NetworkUtils;

/**
 * Splash screen that plays the guide video once and, when playback ends, opens MainActivity and
 * closes itself.
 */
public class DmWelcomeActivity extends KuaiyaBaseActivity implements
		View.OnClickListener {
	LayoutInflater inflater;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_guidepage);
		inflater = LayoutInflater.from(getApplicationContext());
		playWelcomeVideo();
	}

	private void playWelcomeVideo() {
		videoView = (VideoView) findViewById(R.id.video);
		videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// raw resource of the guide video
		String uriPath = "android.resource://" + getPackageName() + "/2131558407";
		Uri uri = Uri.parse(uriPath);
		videoView.setVideoURI(uri);
		videoView.start();
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Stores this build's version code as the guide version, which ties the
						// shown guide to the current version.
						markGuideShown();
						startMainActivity();
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	private void markGuideShown() {
		DmPreferences.getInstance().setGuideVersion(AppInfoUtils.getVersionCode(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back leaves the whole app after the default handling has finished this screen.
		AppController.getInstance().exitApp();
	}

	@Override
	public void onClick(View v) {
		// This only warns. A click does nothing else, whether or not the network is up.
		if (!NetworkUtils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startMainActivity() {
		Intent intent = new Intent(getApplicationContext(),
				MainActivity.class);
		Intent oldIntent = getIntent();
		// getExtras is null when the launch intent has none, so extras are copied only when
		// present.
		if (oldIntent.getExtras() != null) {
			intent.putExtras(oldIntent.getExtras());
		}
		// The launch data is forwarded too, so whatever opened this screen still reaches
		// MainActivity.
		Uri data = oldIntent.getData();
		if (data != null) {
			intent.setData(data);
		}

		startActivity(intent);
	}
}
