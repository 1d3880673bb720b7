/*
 * Hands an APK file to the system package installer and closes straight away. createInstallIntent
 * builds the launching intent with the file path and a numeric origin code. On creation the
 * activity turns that origin code into a value stored in the static installSource, then fires a
 * view intent for the file with the package-archive MIME type. The activity always finishes,
 * whether or not the installer starts.
 */
package com.brivanix.kuaiya.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.StorageFiles;

@SuppressLint("NewApi")
public class DmInstallActivity extends Activity {
    /**
     * Holds 0 until the first install attempt. It is then overwritten from the origin code and
     * restored if the installer cannot be started.
     */
    public static int installSource = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            installApk(intent);
        }

    }

    private void installApk(Intent intent) {
        Intent startIntent = null;
        String path = intent.getStringExtra("path");
        // The origin code is compared in string form: 13 maps to 2, 15 maps to 5, and any other
        // value, including the missing-extra default 0, maps to 1.
        String from = String.valueOf(intent.getIntExtra("from", 0));
        Logger.logInfo("Donald", "ist path:" + path + "," + from);
        Uri uri = null;
        uri = Uri.fromFile(StorageFiles.fromPath(path));
        startIntent = new Intent(Intent.ACTION_VIEW);
        startIntent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        startIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The previous value is saved so a failed launch leaves installSource as it was.
        int previousSource = installSource;
        if (from.equals(String.valueOf(13))) {
            installSource = 2;
        } else if (from.equals(String.valueOf(15))) {
            installSource = 5;
        } else {
            installSource = 1;
        }
        // If no activity handles the view intent, the exception is logged, the install source is
        // restored and the activity still finishes.
        try {
            startActivity(startIntent);
        } catch (Exception e) {
            installSource = previousSource;
            Logger.logInfo("Donald", "ist failed:" + path + "," + e);
        }

        finish();
    }

    /**
     * Built on the application context rather than an activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is added.
     */
    public static Intent createInstallIntent(String path, int from) {
        Intent intent = new Intent(AppContext.context, DmInstallActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
