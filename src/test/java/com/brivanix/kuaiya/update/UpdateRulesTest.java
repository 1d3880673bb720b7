/*
 * Exercises the update offer with the installed app reporting versionCode 0, so any served version
 * of 1 or more counts as newer. The settings check opens UpdateActivity with the served info. The
 * test then points the API at a closed loopback port: the check reports no network until a
 * downloaded file is registered, and after that it offers that file and starts its install. A
 * second test parses an inline update XML, marks it forced, and shows it twice: the first showing
 * can be closed, the second has no close button and consumes back.
 */
package com.brivanix.kuaiya.update;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.UpdateActivity;
import com.brivanix.kuaiya.ui.activity.profile.DmSettingActivity;
import com.brivanix.library.network.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private Application app;

    /**
     * Runs before each test, so the served update always compares against version 0.
     */
    @Before
    public void olderAppInstalled() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
    }

    /**
     * Peeks at the head of the started-activity queue without consuming it until that head is
     * UpdateActivity, then pops it. If some other activity is at the head, the head never changes
     * and the wait runs out after 10 s.
     */
    private Intent nextUpdateOffer() throws Exception {
        StandInServerRule.idleUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsCheckOffersTheServersUpdateOrTheDownloadedOneWhenOffline() throws Exception {
        DmSettingActivity settings = Robolectric.buildActivity(DmSettingActivity.class,
                new Intent(app, DmSettingActivity.class)).setup().get();
        StandInServerRule.idleUntil(() -> settings.findViewById(R.id.tv_check_new_tip).getVisibility() == View.VISIBLE, 10000);
        settings.findViewById(R.id.rl_check_new).performClick();
        // The served version arrives as the "info" parcelable extra, and its versionCode is 1.
        assertEquals(1, ((UpdateVersionInfo) nextUpdateOffer().getParcelableExtra("info")).versionCode);

        // Offline with nothing downloaded: the check says there is no network.
        UpdateVersionInfo served = UpdateHelper.fetchUpdateInfo(app);
        // Every later request goes to port 1 on loopback, where nothing answers, so the app
        // behaves as if it were offline. The info fetched just before is kept for the install step
        // below.
        ApiUrls.setHost("127.0.0.1:1");
        settings.findViewById(R.id.rl_check_new).performClick();
        StandInServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(settings.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        // Offline with the update downloaded: it is offered for install.
        new File(UpdateHelper.getUpdateDir(app)).mkdirs();
        // An empty file is registered as the finished download of the served info. The shadow
        // package manager is then told that the update file parses as versionCode 1, so the
        // offline check finds a newer local package.
        File download = new File(UpdateHelper.getUpdateDir(app), "dl.tmp");
        new FileOutputStream(download).close();
        UpdateHelper.installDownloadedUpdate(app, download, served);
        PackageInfo apk = new PackageInfo();
        apk.versionCode = 1;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpdateHelper.getUpdateFile(app).getAbsolutePath(), apk);
        settings.findViewById(R.id.rl_check_new).performClick();
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, nextUpdateOffer()).setup();
        UpdateActivity offer = controller.get();
        // A downloaded update shows the update_version_title2 title.
        assertEquals(offer.getString(R.string.update_version_title2), ((TextView) offer.findViewById(R.id.ver_title)).getText().toString());
        offer.findViewById(R.id.update_btn).performClick();
        // The update button hands off with ACTION_VIEW on the update file's own path.
        Intent install = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateHelper.getUpdateFile(app).getAbsolutePath(), install.getData().getPath());
        // Tears down the offer and discards the stored update.
        controller.destroy();
        UpdateHelper.discardUpdate(app, new UpdateVersionInfo());
    }

    @Test
    public void aForcedUpdateLosesItsCloseButtonOnceDismissedItsAllowedTimes() throws Exception {
        // Clears abolish_version so that no earlier dismissal carries into this test.
        AppSettings.getInstance().putString("abolish_version", null);
        UpdateVersionInfo info = new UpdateVersionInfo(new ByteArrayInputStream(("<UPDATE><VERNAME>2.0</VERNAME>"
                + "<VERCODE>2</VERCODE><DESC>d</DESC><V->0</V-><N>1</N></UPDATE>").getBytes("utf-8")));
        // forced is set after parsing, so the parsed XML alone does not decide it.
        info.forced = true;
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("info", info);

        ActivityController<UpdateActivity> first = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        // On the first showing the close button is visible, and pressing it finishes the activity.
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.close).getVisibility());
        first.get().findViewById(R.id.close).performClick();
        assertTrue(first.get().isFinishing());
        first.destroy();

        // Same intent after one dismissal: the close button is gone, and onKeyDown returns true
        // for back, meaning the key is consumed rather than closing the offer.
        ActivityController<UpdateActivity> second = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        assertEquals(View.GONE, second.get().findViewById(R.id.close).getVisibility());
        assertTrue(second.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        second.destroy();
    }
}
