/*
 * Gate screen that makes sure camera and microphone access is granted before starting a target
 * intent carried in the "intent" extra. launchWithPermissionCheck starts the target at once when
 * both are granted, otherwise opens this activity. Each onResume checks again: on the
 * property-detected path it reads app-op modes and can open the permission editor; otherwise, on
 * Android M+ with a target SDK of M+, it requests runtime permissions, explains first when the
 * system asks for a rationale, or, once a request is recorded in the "perm" preferences, offers
 * app settings. When both are granted or no check applies, the target starts and this activity
 * finishes.
 */
package com.brivanix.kuaiya.ui.activity.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.ui.activity.BaseActivity;
import com.brivanix.kuaiya.ui.activity.DmInstallActivity;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.library.util.EditorUtil;

import java.util.ArrayList;

public class PermissionActivity extends BaseActivity {
    /**
     * Currently shown dialog; its dismiss listener clears it and onPause dismisses it.
     */
    private Dialog permissionDialog;
    /**
     * When true the dialog gets a cancel button that finishes this screen, and back press works.
     */
    private boolean cancelable = true;
    // Request code for the camera and microphone permission request
    private static final int REQ_ACTIVITY = 111;

    /**
     * A null intent always opens this screen, even when both permissions are granted; there
     * launchTargetAndFinish simply finishes.
     */
    public static void launchWithPermissionCheck(Activity activity,
                                     Intent intent) {
        boolean camera = false;
        boolean audio = false;
        if (MiuiPermissionUtils.isMiui()) {
            camera = MiuiPermissionUtils.isCameraAllowed(activity);
            audio = MiuiPermissionUtils.isRecordAudioAllowed(activity);
            if (camera && audio && intent != null) {
                activity.startActivity(intent);
                return;
            }
        } else {
            camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            audio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (camera && audio && intent != null) {
                activity.startActivity(intent);
                return;
            }
        }
        // The target rides along as a parcelable extra and is read back under the same "intent"
        // key.
        Intent permissionIntent = new Intent(activity, PermissionActivity.class);
        if (intent != null) {
            permissionIntent.putExtra("intent", intent);
        }
        activity.startActivity(permissionIntent);
    }

    /**
     * Finishes even with no target, so every successful or skipped check closes this screen.
     */
    private void launchTargetAndFinish() {
        Intent intent = getIntent().getParcelableExtra("intent");
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not finish it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_ACTIVITY: {
                final SharedPreferences.Editor edit = getSharedPreferences("perm", Context.MODE_PRIVATE).edit();
                edit.putBoolean("req", true);
                EditorUtil.apply(edit);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StringBuilder stringBuilder = new StringBuilder();
        if (MiuiPermissionUtils.isMiui()) {
            final boolean camera = MiuiPermissionUtils.isCameraAllowed(this);
            final boolean audio = MiuiPermissionUtils.isRecordAudioAllowed(this);
            if (audio && camera) {
                launchTargetAndFinish();
                return;
            }
            // If no editor activity resolves, the target starts without the missing grants.
            final Intent permissionEditorIntent = MiuiPermissionUtils.getPermissionEditorIntent(this);
            if (permissionEditorIntent == null) {
                launchTargetAndFinish();
                return;
            }
            stringBuilder.append(getString(R.string.need_permission));
            if (!camera) {
                stringBuilder.append("\n").append(getString(R.string.camera_permission));
            }
            if (!audio) {
                stringBuilder.append("\n").append(getString(R.string.mic_permission));
            }
            // The editor intent is resolved again at click time; coming back from the editor
            // triggers onResume, which re-checks.
            showPermissionDialog(stringBuilder.toString(), new Runnable() {
                public void run() {
                    Intent permissionEditorIntent = MiuiPermissionUtils.getPermissionEditorIntent(PermissionActivity.this);
                    if (permissionEditorIntent == null) {
                        launchTargetAndFinish();
                    } else {
                        startActivity(permissionEditorIntent);
                    }
                }
            });
            return;
        }
        // Below M, or with a target SDK below M, permissions are granted at install time, so the
        // target starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MyApplication.targetSdk >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        } else {
            launchTargetAndFinish();
        }
    }

    private void requestMissingPermissions() {
        boolean showcam = false;
        boolean showaudio = false;
        final boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        final boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        StringBuilder stringBuilder = null;
        ArrayList<String> arrayList = new ArrayList<String>();
        if (!camera) {
            arrayList.add(Manifest.permission.CAMERA);
        }
        if (!audio) {
            arrayList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (arrayList.size() == 0) {
            launchTargetAndFinish();
            return;
        }
        // Array order follows the list: camera first, then audio, with only the missing ones
        // included.
        final String[] permissions = new String[arrayList.size()];
        for (int i = 0; i < permissions.length; ++i) {
            permissions[i] = arrayList.get(i);
        }
        stringBuilder = new StringBuilder(getString(R.string.need_permission));
        stringBuilder.append("\n");
        if (!camera) {
            stringBuilder.append(getString(R.string.camera_permission));
        }
        if (!audio) {
            stringBuilder.append("\n").append(getString(R.string.mic_permission));
        }
        // The system asks for a rationale only after an earlier denial without "don't ask again",
        // so the dialog explains before requesting again.
        if (!camera && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showcam = true;
        }
        if (!audio && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showaudio = true;
        }
        if (showcam || showaudio) {
            showPermissionDialog(stringBuilder.toString(), new Runnable() {
                public void run() {
                    ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQ_ACTIVITY);
                }
            });
            return;
        }
        if (audio && camera && !showcam && !showaudio) {
            return;
        }
        // Without a rationale, a missing permission is either never requested or permanently
        // denied; the "req" flag separates the two cases.
        if (!audio || !camera) {
            final SharedPreferences preferences = getSharedPreferences("perm", Context.MODE_PRIVATE);
            if (preferences.getBoolean("req", false)) {
                stringBuilder.append(getString(R.string.goto_setting_enable_perm));
                showPermissionDialog(stringBuilder.toString(), new Runnable() {
                    public void run() {
                        try {
                            // Opens this app's details page in system settings; if that throws,
                            // falls back to the general settings screen, and does nothing if that
                            // is missing too.
                            Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(settingsIntent);
                        } catch (Exception e) {
                            final Intent settingsIntent = new Intent();
                            settingsIntent.setAction("android.settings.SETTINGS");
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            try {
                                startActivity(settingsIntent);
                            } catch (ActivityNotFoundException e2) {
                                return;
                            }
                        }
                    }
                });
                return;
            }
            DmInstallActivity.installSource = 4;
            // First request; the result arrives in onRequestPermissionsResult with REQ_ACTIVITY.
            ActivityCompat.requestPermissions(this, permissions, REQ_ACTIVITY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (permissionDialog != null) {
            // Dismissing here keeps the dialog from outliving the pause; onResume builds a new one
            // if still needed.
            permissionDialog.dismiss();
        }
    }

    /**
     * The positive button dismisses the dialog before running the action; the negative button
     * finishes without starting the target.
     */
    private void showPermissionDialog(String message, final Runnable action) {
        DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
        builder.setCancelableFlag(false);
        builder.setMessageText(message);
        builder.setPositiveButtonText(getString(R.string.permission_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                action.run();
            }
        });
        if (cancelable) {
            builder.setNegativeButtonText(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
        permissionDialog = builder.create();
        permissionDialog.show();
        // The listener is set after show(); on dismiss it clears permissionDialog so onPause skips
        // it.
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                permissionDialog = null;
            }
        });
    }

    public void onBackPressed() {
        // Back does nothing when cancelable is false, keeping the user on this screen.
        if (cancelable) {
            super.onBackPressed();
        }
        return;
    }
}
