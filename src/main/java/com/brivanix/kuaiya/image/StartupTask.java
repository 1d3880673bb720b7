/*
 * Sets up the user profile and then opens the main screen. Before the background work, the
 * profile's nickname is set to the device model on the UI thread. The background step saves that
 * profile. On completion MainActivity starts with the given extras and launch data, and the
 * calling activity finishes.
 */
package com.brivanix.kuaiya.image;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;

public class StartupTask extends
        AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Bundle extras;
    private final UserSession transferManager = UserSession.getInstance();
    /**
     * The session profile is fetched when the task is constructed, and that same object is changed
     * and saved later.
     */
    private final UserProfile deviceInfo = transferManager.getProfile();

    public StartupTask(Activity activity, Bundle extras) {
        super();
        this.activity = activity;
        this.extras = extras;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        deviceInfo.setNickname(Build.MODEL);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadData(params);
    }

    @Override
    protected void onPostExecute(Boolean res) {
        openMainActivity(res);
    }

    protected Boolean loadData(Void... params) {
        transferManager.saveProfile(deviceInfo);
        return true;
    }

    protected void openMainActivity(Boolean res) {
        Intent intent = new Intent(activity, MainActivity.class);
        if(extras != null){
            intent.putExtras(extras);
        }
        // The launch data (a deep link) goes on too, as on the path with a profile.
        intent.setData(activity.getIntent().getData());
        activity.startActivity(intent);
        // Passing 0 for both animations switches off the transition between the two screens.
        activity.overridePendingTransition(0, 0);
        activity.finish();
        // Dropping the reference stops this task from holding the finished activity.
        activity = null;
    }

}
