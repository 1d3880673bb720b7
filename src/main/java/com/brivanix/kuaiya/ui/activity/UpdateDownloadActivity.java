/*
 * Shows a progress dialog that cannot be cancelled while SilentUpdater downloads the update, fed
 * by local broadcasts on the "silent_update.act" action. Each broadcast carries a status: 1 closes
 * the dialog and the activity, and any other value updates the bar from the byte counts in "max"
 * and "prg". Dismissing the dialog finishes the activity. onDestroy unregisters the receiver and
 * turns SilentUpdater's notifications off again unless the background button was pressed.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.update.SilentUpdater;

public class UpdateDownloadActivity extends BaseActivity {
    private Dialog mProgressDialog;

    ProgressBar progressBar;
    TextView progressText;
    /**
     * Set only by the background button; onDestroy reads it to decide whether SilentUpdater
     * notifications stay on.
     */
    boolean inBackground;

    BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            // Only status 1 ends the screen; any other value, including a missing extra that
            // defaults to 0, is treated as a progress update.
            if (status == 1) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                finish();
            } else {
                if (mProgressDialog != null) {
                    long max = intent.getLongExtra("max", 0);
                    long p = intent.getLongExtra("prg", 0);
                    // Bytes are shown in KB by integer division: max 3,500,000 and prg 1,200,000
                    // become 3417 and 1171.
                    progressBar.setMax((int) (max / (1024)));
                    progressBar.setProgress((int) (p / (1024)));
                    // The label uses the bar's stored values, so the example above reads
                    // "1171/3417KB"; %2d only sets a minimum width of two.
                    progressText.setText(String.format("%2d/%2dKB", progressBar.getProgress(), progressBar.getMax()));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                setFinishOnTouchOutside(false);
            } catch (Exception e) {

            }
        }

        // The dialog and progress views are built before the receiver is registered, so they
        // already exist when the first broadcast is handled.
        showProgressDialog(this);

        IntentFilter filter = new IntentFilter("silent_update.act");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, filter);
        // Notifications are enabled before checkAndStart. The "3G" extra from UpdateActivity says
        // whether a mobile-data download was confirmed, and it defaults to false.
        SilentUpdater.getInstance(getApplicationContext()).setNotifyEnabled(true);
        SilentUpdater.getInstance(getApplicationContext()).checkAndStart(getIntent().getBooleanExtra("3G", false));
    }

    private void showProgressDialog(Activity parent) {
        DmAlertDialog.Builder builder = new DmAlertDialog.Builder(parent);
        builder.setTitleResource(R.string.version_update).setCancelableFlag(false);
        // Only records the choice; onDestroy then leaves SilentUpdater notifications enabled.
        builder.setNegativeButtonResource(R.string.update_background, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inBackground = true;
            }
        });
        builder.setDismissCallback(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // The bar and label are taken from this inflated layout and become the dialog body; the
        // receiver writes to them on every progress broadcast.
        View progressView = LayoutInflater.from(this).inflate(R.layout.update_progress, null);
        progressBar = (ProgressBar) progressView.findViewById(R.id.progress);
        progressText = (TextView) progressView.findViewById(R.id.progress_number);
        builder.setViewContent(progressView);
        mProgressDialog = builder.create();
        mProgressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        // Unless the background button was pressed, notifications are turned off again; nothing
        // here stops the download itself.
        if (!inBackground)
            SilentUpdater.getInstance(getApplicationContext()).setNotifyEnabled(false);
    }
}
