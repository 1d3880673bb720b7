/*
 * Sends each launch either to the cover screen, when no activities are counted as running, or
 * straight to MainActivity. The launching intent's extras and data URI are forwarded to whichever
 * screen starts. It then starts a record session and finishes itself at once.
 */
package com.brivanix.kuaiya.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.log.Logger;

/**
 * 启动框架
 */

public class HcStartupActivity extends Activity {

    public static final String TAG = HcStartupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPlatform();
        Bundle bundle = getIntent().getExtras();
        getIntent().getBooleanExtra("msgSwitchPage", false);
        Intent data = getIntent();
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        // The cover is shown only when the activity count is zero or less and the "startCover"
        // extra is true or absent. For example, a launch with startCover=false while no activity
        // runs goes straight to main.
        if (isFirstRun() && data != null && data.getBooleanExtra("startCover", true)) {
            // No activity is running yet: show the cover page first
            Logger.logDebug("Donald", "start cover");
            Intent intent = new Intent(HcStartupActivity.this, DmCoverActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (uri != null) {
                intent.setData(uri);
            }
            startActivity(intent);
        } else {
            Logger.logDebug("Donald", "start main");

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (uri != null) {
                intent.setData(uri);
            }
            startActivity(intent);
        }

        // Starts the session on every launch, whichever screen was opened.
        RecordSessionManager.getInstance().startSession();

        finish();
    }

    @SuppressLint("NewApi")
    private void initPlatform() {
    }

    /**
     * Counts as a first run whenever MyApplication reports no running activities, so this can also
     * be true on a later launch after every activity has closed.
     */
    private boolean isFirstRun() {
        return MyApplication.getActivityCount() <= 0;
    }

}
