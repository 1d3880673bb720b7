/*
 * Walks the first-run guide and the cover screen in one test, because each step depends on
 * settings the previous one wrote. The welcome screen plays its guide video. When playback
 * completes, it starts the main screen with the extras and data it was given, finishes, and
 * records the installed version code as the guide seen. With a profile saved, the cover then waits
 * on the main looper before opening the main screen. A cover asked only to show closes without
 * starting anything. The @After method delivers pending answers and resets the guide setting.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.user.UserProfile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DmWelcomeActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @After
    public void deliverPendingAnswers() throws Exception {
        // The cover's run log waits on the job queue for its answer, delivered on the main looper.
        StandInServerRule.idleFor(500);
        // Later tests start from a guide not yet seen.
        AppSettings.getInstance().putInt("dm_pref_display_guide", -1);
    }

    @Test
    public void guideVideoPlaysThenTheMainScreenOpensAndLaterCoversWaitTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DmWelcomeActivity.class).putExtra("className", "x")
                .setData(Uri.parse("kuaiya://open?uid=10001"));
        DmWelcomeActivity welcome = Robolectric.buildActivity(DmWelcomeActivity.class, intent).setup().get();
        VideoView video = (VideoView) welcome.findViewById(R.id.video);
        // The video address names the resource by its generated numeric id.
        assertEquals("android.resource://" + app.getPackageName() + "/2131558407", shadowOf(video).getVideoURIString());

        // Robolectric plays no video, so the test calls the completion listener itself to end
        // playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("x", main.getStringExtra("className"));
        assertEquals("kuaiya://open?uid=10001", main.getDataString());
        assertTrue(welcome.isFinishing());
        // The guide is marked seen with the installed app's version code.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                AppSettings.getInstance().getDisplayGuide());

        // With the guide seen, the cover stays about two seconds before the main screen.
        UserSession.getInstance().saveProfile(new UserProfile("me"));
        final Activity cover = Robolectric.buildActivity(DmCoverActivity.class, new Intent(app, DmCoverActivity.class)).setup().get();
        // Advances only the looper clock, by 1.5 seconds; the cover must still be open at that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(cover.isFinishing());
        // The rest of the delay runs here, limited to 5 seconds of real time.
        StandInServerRule.idleUntil(cover::isFinishing, 5000);
        assertEquals(MainActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());

        // Shown again after a long time in the background, it only closes.
        final Activity again = Robolectric.buildActivity(DmCoverActivity.class,
                new Intent(app, DmCoverActivity.class).putExtra("extra_just_show", true)).setup().get();
        StandInServerRule.idleUntil(again::isFinishing, 5000);
        // Null means the cover started no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
