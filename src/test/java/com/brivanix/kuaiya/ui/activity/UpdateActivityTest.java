/*
 * Covers the update flow against the server the rule starts. Before each test, the installed app
 * is set to version code 0, so the server's version 1 is newer. In the first test, the main
 * screen's start-up check starts the update screen with the server's info; its update button shows
 * a confirmation dialog, and agreeing opens the app's store page. In the second test, the download
 * screen saves the served APK byte for byte, and the saved update is read back as forced. The
 * installer screen then hands the file to the system with an ACTION_VIEW intent and finishes.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.update.UpdateHelper;
import com.brivanix.kuaiya.update.UpdateVersionInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private Application app;

    @Before
    public void olderAppInstalled() {
        app = RuntimeEnvironment.getApplication();
        // The server offers version code 1; the installed app is older.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
    }

    @Test
    public void mainScreenOffersTheServersUpdateWhichOpensTheStore() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        StandInServerRule.idleUntil(() -> {
            // peek leaves the intent queued for getNextStartedActivity below; because it sees only
            // the head of the queue, the update screen must be the first activity started through
            // the application.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000);
        Intent offer = shadowOf(app).getNextStartedActivity();
        UpdateVersionInfo info = offer.getParcelableExtra("info");
        // Version code 1 is what the server offers.
        assertEquals(1, info.versionCode);

        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, offer).setup();
        UpdateActivity update = controller.get();
        assertEquals("1.0.0", ((TextView) update.findViewById(R.id.ver_text)).getText().toString());
        assertEquals("示例更新说明", ((TextView) update.findViewById(R.id.desc_text)).getText().toString());
        // The static isShowing reports the update screen as open.
        assertTrue(UpdateActivity.isShowing());

        // Off Wi-Fi the prompt asks first; agreeing opens the app store page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Robolectric resolves an intent only to activities registered with its package manager,
        // so this entry gives the store page intent a handler.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        update.findViewById(R.id.update_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.version_update_use_3g), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // button2 is the dialog's agreeing button.
        ask.findViewById(R.id.button2).performClick();
        // A short run lets the work posted by the click reach startActivity.
        StandInServerRule.idleFor(100);
        Intent opened = shadowOf(update).getNextStartedActivity();
        // Only the data URI is compared, so the handler's names play no part.
        assertEquals(store.getData(), opened.getData());
        // Both screens are destroyed before the rule stops the server.
        controller.destroy();
        main.destroy();
    }

    @Test
    public void downloadScreenStoresTheServersApkForTheInstaller() throws Exception {
        // The download writes into this directory, which a new test application may not have.
        new File(UpdateHelper.getUpdateDir(app)).mkdirs();
        ActivityController<UpdateDownloadActivity> controller = Robolectric.buildActivity(UpdateDownloadActivity.class,
                new Intent(app, UpdateDownloadActivity.class).putExtra("3G", true)).setup();
        // The download screen finishes once the file is saved; the wait is limited to 10 seconds.
        StandInServerRule.idleUntil(controller.get()::isFinishing, 10000);

        File apk = UpdateHelper.getUpdateFile(app);
        // The path is relative to the test's working directory, the same tree the rule's data file
        // is read from.
        byte[] served = java.nio.file.Files.readAllBytes(new File("stubs/server/data/update.apk").toPath());
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(apk.toPath()));
        PackageInfo archive = new PackageInfo();
        archive.versionCode = 1;
        // The package manager reads no version from the file here; this entry supplies version 1
        // for its path.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        assertTrue(UpdateHelper.loadLocalUpdateInfo(app).forced);

        // The installer, as the finished download's notification opens it.
        Intent install = DmInstallActivity.createInstallIntent(apk.getAbsolutePath(), 5);
        DmInstallActivity installer = Robolectric.buildActivity(DmInstallActivity.class, install).setup().get();
        Intent view = shadowOf(installer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // This is the MIME type of an Android package archive, which the system installer handles.
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(apk.getAbsolutePath(), view.getData().getPath());
        // The installer screen finishes after handing the file on.
        assertTrue(installer.isFinishing());
        controller.destroy();
    }
}
