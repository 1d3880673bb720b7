/*
 * Checks where start-up leads. Started with the launcher intent, HcStartupActivity opens the cover
 * screen with the same extras and data and then finishes; with startCover false, it opens the main
 * screen instead. A cover screen with no saved profile starts the message service, then finishes
 * and opens the main screen after saving a profile whose nickname is the device model. Before each
 * test, the app's static count of open screens is brought to zero. After each test, the main
 * looper runs for half a second so that answers still under way arrive while the server is up.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.service.DmMessageService;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.user.UserSession;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HcStartupActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void noScreenAlive() {
        // The app's static screen count outlives Robolectric's per-test application; screens
        // that earlier tests left open would count as alive here.
        while (MyApplication.getActivityCount() > 0) {
            // Decrements one at a time until zero; a count already at zero or below leaves the
            // loop at once.
            MyApplication.decrementActivityCount();
        }
    }

    @After
    public void deliverPendingAnswers() throws Exception {
        // The cover's run log waits on the job queue for its answer, delivered on the main looper.
        StandInServerRule.idleFor(500);
    }

    @Test
    public void launcherShowsTheCoverFirstAndPassesExtrasAndData() {
        // The package manager's launcher intent, with its launcher action and category, is what a
        // tap on the app icon sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.putExtra("className", "x").setData(Uri.parse("kuaiya://open?uid=10001"));
        Activity startup = Robolectric.buildActivity(HcStartupActivity.class, launch).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(DmCoverActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("x", next.getStringExtra("className"));
        assertEquals("kuaiya://open?uid=10001", next.getDataString());
        // The startup screen finishes after starting the next one.
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withoutTheCoverTheLauncherOpensTheMainScreen() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), HcStartupActivity.class).putExtra("startCover", false);
        Activity startup = Robolectric.buildActivity(HcStartupActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunCoverSavesAProfileAndOpensTheMainScreenWithExtrasAndData() throws Exception {
        // Clearing the saved profile puts the cover on its first-run path.
        UserSession.getInstance().saveProfile(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DmCoverActivity.class)
                .putExtra("className", "x").setData(Uri.parse("kuaiya://open?uid=10001"));
        final Activity cover = Robolectric.buildActivity(DmCoverActivity.class, intent).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The message service is started during setup, before any waiting.
        assertEquals(DmMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Allows up to 10 seconds of real time for the first-run work to end with the cover
        // finishing.
        StandInServerRule.idleUntil(() -> cover.isFinishing(), 10000);
        Intent main = shadowOf(cover).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("x", main.getStringExtra("className"));
        assertEquals("kuaiya://open?uid=10001", main.getDataString());
        assertTrue(UserSession.getInstance().hasProfile());
        // The new profile's nickname is Build.MODEL of the device running the test.
        assertEquals(Build.MODEL, UserSession.getInstance().getProfile().getNickname());
    }
}
