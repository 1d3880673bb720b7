/*
 * Screen listing the videos a user praised. start packs the user id, self flag and gender flag
 * into the intent, and onSetupExtra reads them back into fields. The title is picked from those
 * fields, and PraiseTabFragment and PraiseListFragment read them through the public getters.
 */
package com.brivanix.kuaiya.ui.activity.profile.praise;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

public class PraiseActivity extends FragmentWrapperActivity {
    private String userId;
    private boolean isMe;
    private boolean isMale;

    public static void start(Context context, String userId, boolean isMe, boolean isMale) {
        Intent intent = new Intent(context, PraiseActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("isMe", isMe);
        // These keys must match the ones read in onSetupExtra, including the underscore in
        // is_Male.
        intent.putExtra("is_Male", isMale);
        context.startActivity(intent);
    }

    @Override
    protected void onSetupExtra() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        // Both flags default to true, so an intent without them is treated as the current user's
        // own male-profile list.
        isMe = intent.getBooleanExtra("isMe", true);
        isMale = intent.getBooleanExtra("is_Male", true);
    }

    @Override
    protected String getTitleText() {
        return getString(isMe ? R.string.my_praised_video : (isMale ? R.string.his_praised_video : R.string.her_praised_video));
    }

    @Override
    protected Fragment createContentFragment() {
        return new PraiseTabFragment();
    }

    public String getTargetUserId() {
        return userId;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isMale() {
        return isMale;
    }
}
