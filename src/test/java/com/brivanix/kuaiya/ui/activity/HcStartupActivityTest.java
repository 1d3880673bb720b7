package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;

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

    @Test
    public void launcherShowsTheCoverFirstAndPassesExtrasAndData() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.putExtra("className", "x").setData(Uri.parse("kuaiya://open?uid=10001"));
        Activity startup = Robolectric.buildActivity(HcStartupActivity.class, launch).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(DmCoverActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("x", next.getStringExtra("className"));
        assertEquals("kuaiya://open?uid=10001", next.getDataString());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withoutTheCoverTheLauncherOpensTheMainScreen() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), HcStartupActivity.class).putExtra("startCover", false);
        Activity startup = Robolectric.buildActivity(HcStartupActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
