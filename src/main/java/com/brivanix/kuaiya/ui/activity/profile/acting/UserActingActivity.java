/*
 * Hosts one ActingFragment that shows a user's acting videos. The user id and a mine-or-other flag
 * come from the launching intent, the title is relabelled for other users, and both values go to
 * the fragment with acting type 2.
 */
package com.brivanix.kuaiya.ui.activity.profile.acting;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.main.ActingFragment;
import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

public class UserActingActivity extends FragmentWrapperActivity {

  private ActingFragment actingFragment;

  @Override
  protected String getTitleText() {
    return getString(R.string.my_acting_video);
  }

  @Override
  protected Fragment createContentFragment() {
    Bundle extras = getIntent().getExtras();
    if (extras == null) {
      // Launching without any extras fails here, before any fragment is built.
      throw new RuntimeException("");
    }
    String userId = extras.getString("key_user_id");
    // A missing flag defaults to true, so the own-videos title from getTitleText is kept.
    boolean isMyActings = extras.getBoolean("key_is_my_actings", true);
    if (!isMyActings) {
      titleText.setText(R.string.other_acting_video);
    }
    Bundle arg = new Bundle();
    arg.putInt("key_acting_type", 2);
    arg.putString("key_user_id", userId);
    arg.putBoolean("key_is_my_actings", isMyActings);
    actingFragment = ActingFragment.newInstance(arg);
    return actingFragment;
  }
}
