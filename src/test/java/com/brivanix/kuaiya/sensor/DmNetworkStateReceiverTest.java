/*
 * Checks the reminder for an update that is already downloaded. A connectivity broadcast posts the
 * reminder only while no recording session runs, and tapping it goes through the startup screen to
 * the main screen, which starts the installer for the stored APK. A later broadcast on the same
 * day posts nothing. The setup makes the stored update newer than the app by giving the app
 * version 0 and the stored archive version 1, and it clears the time of the last reminder. The
 * three broadcasts must come in this order, because the session state and the reminder already
 * shown decide each outcome.
 */
package com.brivanix.kuaiya.sensor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.DmInstallActivity;
import com.brivanix.kuaiya.ui.activity.HcStartupActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.update.UpdateHelper;
import com.brivanix.kuaiya.update.UpdateVersionInfo;
import com.brivanix.library.network.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DmNetworkStateReceiverTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void aDownloadedUpdateIsRemindedOnceADayOutsideARun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo changes the installed package's record in place, so later
        // reads of the app's own version code see 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // The server's update, downloaded earlier and stored the way the updater stores it.
        UpdateVersionInfo info = UpdateHelper.fetchUpdateInfo(app);
        // A new test application may not have the update directory yet, and FileOutputStream fails
        // when the parent directory is missing.
        new File(UpdateHelper.getUpdateDir(app)).mkdirs();
        File download = new File(UpdateHelper.getUpdateDir(app), "dl.tmp");
        new FileOutputStream(download).close();
        // The stored APK that the later lines look up through getUpdateFile comes from this step,
        // the same one a finished download takes.
        UpdateHelper.installDownloadedUpdate(app, download, info);
        PackageInfo apk = new PackageInfo();
        apk.versionCode = 1;
        // The package manager does not read the empty file here; this shadow entry is what it
        // returns for the update file's path, so the APK's contents never matter.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpdateHelper.getUpdateFile(app).getAbsolutePath(), apk);
        // Zero lies far in the past, so the once-a-day limit lets the first reminder through.
        AppSettings.getInstance().setUpgradeLastTime(0);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The system's connectivity change reaches the receiver the manifest declares for it.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        RecordSessionManager.getInstance().startSession();
        app.sendBroadcast(change);
        // This is a fixed wait, since no event marks the receiver deciding to post nothing: 300 ms
        // of real time, with the main looper advanced 50 ms of its clock on each pass.
        StandInServerRule.idleFor(300);
        assertNull(notifications.getNotification(131415));

        RecordSessionManager.getInstance().endSession();
        app.sendBroadcast(change);
        // Polls for up to 5 seconds of real time until the receiver's reminder appears.
        StandInServerRule.idleUntil(() -> notifications.getNotification(131415) != null, 5000);
        Notification reminder = notifications.getNotification(131415);
        assertEquals(app.getString(R.string.silent_install_title), shadowOf(reminder).getContentTitle().toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, the one the system would
        // start on a tap.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(HcStartupActivity.class.getName(), tap.getComponent().getClassName());

        // Tapped, it reaches the main screen, which opens the installer for the stored APK.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(tap).setClass(app, MainActivity.class)).setup().get();
        // setup ran the main screen's start-up, and the installer intent is the first activity it
        // started.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(DmInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(UpdateHelper.getUpdateFile(app).getAbsolutePath(), install.getStringExtra("path"));

        // At most one reminder a day.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll empties the shadow's list, so any notification seen after this broadcast is a
        // new one.
        app.sendBroadcast(change);
        StandInServerRule.idleFor(300);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
