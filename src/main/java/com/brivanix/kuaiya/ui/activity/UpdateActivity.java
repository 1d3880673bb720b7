/*
 * Dialog-style activity that presents an available update, read from the UpdateVersionInfo in the
 * "info" extra: version name, optional warning, description, and a button worded for forced or
 * optional updates. The static showing flag, read through isShowing, is true from onCreate until
 * onDestroy. The update button leads one of three ways: it installs the local package, opens the
 * market, or hands off to UpdateDownloadActivity. Without WiFi, a non-forced update first asks for
 * confirmation through showUpdateDialog.
 */
package com.brivanix.kuaiya.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.update.UpdateHelper;
import com.brivanix.kuaiya.update.UpdateTask;
import com.brivanix.kuaiya.update.UpdateVersionInfo;
import com.brivanix.library.util.NetworkUtil;

import java.io.File;

public class UpdateActivity extends BaseActivity {
    /**
     * Static, so it covers any instance. It is set before the info check, so an instance that
     * finishes for lack of info still counts as showing until its onDestroy.
     */
    private static boolean showing = false;

    public static boolean isShowing() {
        return showing;
    }

    private UpdateVersionInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFinishOnTouchOutside exists from API 11 on; any exception it throws is swallowed and
        // the default touch behaviour stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                setFinishOnTouchOutside(false);
            } catch (Exception e) {

            }
        }
        showing = true;

        info = getIntent().getParcelableExtra("info");
        if(info==null){
            finish();
            return;
        }

        setContentView(R.layout.update_dialog_new);
        ((TextView) findViewById(R.id.ver_text)).setText(info.versionName);
        TextView warnView = (TextView) findViewById(R.id.warn_text);
        String text = info.getWarnText(this);
        if(TextUtils.isEmpty(text)) {
            warnView.setVisibility(View.GONE);
        } else {
            warnView.setText(text);
        }
        ((TextView) findViewById(R.id.desc_text)).setText(info.description);
        // When shouldAbolish is true, the close button is hidden and onKeyDown consumes the back
        // key, so this screen offers no direct way to dismiss it.
        boolean showclose = info.shouldAbolish(getApplicationContext());
        View close = findViewById(R.id.close);
        if (showclose) {
            close.setVisibility(View.GONE);
        } else {
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        boolean force = info.forced;
        TextView updateView = (TextView) findViewById(R.id.update_btn);
        TextView titleView = (TextView) findViewById(R.id.ver_title);
        if (force) {
            titleView.setText(R.string.update_version_title2);
            updateView.setText(R.string.menu_install);
        } else {
            titleView.setText(R.string.update_version_title);
            updateView.setText(R.string.dm_update_click_text);
        }
        // Uppercases whichever label was set above, using the default locale.
        updateView.setText(updateView.getText().toString().toUpperCase());
        updateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A forced update, or any update over WiFi, goes straight to startUpdate(false).
                // Otherwise the mobile-data dialog asks first and passes true when confirmed.
                if (NetworkUtil.isWifiConnected() || info.forced) {
                    startUpdate(false);
                } else {
                    showUpdateDialog();
                }

            }
        });
        // Recorded only after the close-button decision above, so it can affect later
        // shouldAbolish checks, including onKeyDown, but not this screen's close button.
        info.recordAbolish(getApplicationContext());
    }

    /**
     * The OK label sits on the negative button and starts the download over mobile data; Cancel
     * sits on the positive button and finishes. Any dismissal that reaches the dismiss callback
     * also finishes this activity.
     */
    public void showUpdateDialog() {
        DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
        builder.setTitleResource(R.string.version_update);
        builder.setMessageResource(R.string.version_update_use_3g);
        builder.setNegativeButtonResource(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpdate(true);
            }
        });
        builder.setPositiveButtonResource(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setDismissCallback(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }

    private void startUpdate(boolean m3g) {
        // A non-forced update is switched to forced when the locally stored update info has the
        // same versionCode, so the install branch is taken instead of a download. This changes
        // info itself, so later taps skip the mobile-data dialog.
        if(!info.forced) {
            UpdateVersionInfo local = UpdateHelper.loadLocalUpdateInfo(getApplicationContext());
            if(local.versionCode==info.versionCode) {
                info.forced = true;
            }
        }
        if (info.forced) {
            // The file from getUpdateFile is opened with ACTION_VIEW and the APK MIME type.
            // NEW_TASK starts the installer in its own task, and this activity stays open.
            File f = UpdateHelper.getUpdateFile(getApplicationContext());

            // install
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            startActivity(i);
        } else {
            // isDefaultVersion sends the user to the market instead of the in-app downloader. Only
            // the downloader branch finishes this activity.
            if (UpdateHelper.isDefaultVersion()) {
                UpdateTask.openMarket(getPackageName(), this);
            } else {
                Intent i = new Intent(this, UpdateDownloadActivity.class);
                i.putExtra("3G", m3g);
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed only while shouldAbolish is true; otherwise the event goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (info.shouldAbolish(getApplicationContext())) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only here, so isShowing stays true until the activity is destroyed.
        showing = false;
    }
}
