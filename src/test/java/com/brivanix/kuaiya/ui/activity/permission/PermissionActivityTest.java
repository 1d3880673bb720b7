/*
 * Checks the permission gate that launchWithPermissionCheck goes through before it opens the crop
 * screen. While camera and microphone are not granted, it starts PermissionActivity with the
 * target intent; the gate asks for both permissions, and once they are granted it forwards to the
 * target and finishes. A later call goes straight to the target. The second test sets a saved
 * preference flag before the gate starts, and the gate then shows a dialog whose button opens the
 * app's system settings page.
 */
package com.brivanix.kuaiya.ui.activity.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private Application app;
    private Activity caller;
    private Intent crop;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A plain activity used only as the launching context; its shadow records every intent it
        // starts.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The "rid" extra lets the test confirm the forwarded intent still carries the caller's
        // data.
        crop = new Intent(caller, CropActivity.class).putExtra("rid", "1");
    }

    /**
     * Asserts that the check opened the gate rather than the crop screen, then builds the gate
     * from that exact intent so the extras it carries reach it.
     */
    private ActivityController<PermissionActivity> gate() {
        PermissionActivity.launchWithPermissionCheck(caller, crop);
        Intent gate = shadowOf(caller).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), gate.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, gate).setup();
    }

    @Test
    public void recordingWaitsForCameraAndMicrophone() {
        ActivityController<PermissionActivity> controller = gate();
        PermissionActivity activity = controller.get();
        // Both permissions are requested in one call, camera first.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The grant has to reach the shadow application as well as the result callback, because
        // the forward happens only after a recheck during pause and resume.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The forward to the crop screen can be seen only after this lifecycle round trip.
        controller.pause().resume();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("rid"));
        assertTrue(activity.isFinishing());

        // Once allowed, the screen opens at once.
        PermissionActivity.launchWithPermissionCheck(caller, crop);
        // The permissions are now granted, so the caller starts the crop screen directly and no
        // gate appears.
        assertEquals(CropActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterADenialTheAppSettingsPageIsOffered() {
        // commit() writes the flag synchronously, so the gate reads true when it is created.
        app.getSharedPreferences("perm", Context.MODE_PRIVATE).edit().putBoolean("req", true).commit();
        PermissionActivity activity = gate().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // button1 is the dialog button that leads to the settings page.
        dialog.findViewById(R.id.button1).performClick();
        // Runs the work the click posted to the main looper, so the settings intent is started
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The data URI names this app's package, so the settings page opens for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Both flags are kept: a new task, opened without animation.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, settings.getFlags());
    }
}
