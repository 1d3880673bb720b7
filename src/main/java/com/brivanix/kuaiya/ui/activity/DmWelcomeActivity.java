/*
 * Plays a video bundled with the app full screen, hiding the navigation bar. When playback ends it
 * writes the app's version code to the "dm_pref_display_guide" setting, opens MainActivity with
 * the extras and data URI that launched this screen, and closes itself. Pressing back ends the
 * recording session, and a click only warns when the network is down.
 */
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
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.util.AppUtils;
import com.brivanix.library.util.NetworkUtil;

public class DmWelcomeActivity extends BaseActivity implements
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
		// Touching the screen brings the navigation bar back, because the system clears this flag
		// on user interaction.
		videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// raw resource of the guide video
		String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.guide_video;
		Uri uri = Uri.parse(uriPath);
		videoView.setVideoURI(uri);
		videoView.start();
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The order matters: the setting is written, then MainActivity is started,
						// then this activity finishes, so pressing back from MainActivity does not
						// return to the video.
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

	/**
	 * Stores the current version code under the guide key, not a true/false flag.
	 */
	private void markGuideShown() {
		AppSettings.getInstance().putInt("dm_pref_display_guide", AppUtils.getVersionCode(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The session ends after super.onBackPressed(), which has already begun finishing this
		// activity.
		RecordSessionManager.getInstance().endSession();
	}

	@Override
	public void onClick(View v) {
		// Nothing happens when connected; the toast is the only effect.
		if (!NetworkUtil.isNetworkConnected()) {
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
		// Copies the launching intent's extras and data URI only when they are present, so
		// MainActivity receives the same input this screen got.
		Intent oldIntent = getIntent();
		if (oldIntent.getExtras() != null) {
			intent.putExtras(oldIntent.getExtras());
		}
		Uri data = oldIntent.getData();
		if (data != null) {
			intent.setData(data);
		}

		startActivity(intent);
	}
}
