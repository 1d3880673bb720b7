/*
 * Checks the settings screen while user 10001 is logged in to the StandInServerRule. Setup logs
 * in, places one 1000-byte file in the app cache directory so the cache-size row has a known
 * value, and then builds the activity. One test signs out through the confirm dialog. The other
 * walks through the switches, cache clearing, the entry rows, the version toast and the update
 * check, and resets the toast record between steps so that each check sees only its own toast.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.HCConversationActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.SoundEditActivity;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.user.UserSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DmSettingActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private DmSettingActivity settings;

    @Before
    public void logInAndOpenSettings() throws Exception {
        // The login has to finish before the activity is built, because the screen shows the
        // logged-in user's id when it opens.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        File cache = new File(PathManager.getInstance().getCacheDir());
        // Creates the cache directory if it does not exist yet; the write below would fail without
        // it.
        cache.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(cache, "cached.bin"));
        // 1000 zero bytes, so the expected size label is Formatter.formatFileSize(settings, 1000).
        out.write(new byte[1000]);
        out.close();
        settings = Robolectric.buildActivity(DmSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DmSettingActivity.class)).setup().get();
        // Gives the screen's startup loads 200 ms to run.
        StandInServerRule.idleFor(200);
    }

    @Test
    public void logoutSignsOutAndReturnsToTheMainScreen() throws Exception {
        assertEquals("10001", ((TextView) settings.findViewById(R.id.tv_zapya_id)).getText().toString());
        settings.findViewById(R.id.tv_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In this dialog button2 confirms the logout.
        dialog.findViewById(R.id.button2).performClick();

        // Sign-out finishes asynchronously, so the test waits up to 10 s for the screen to close
        // before it checks the started intent and the session.
        StandInServerRule.idleUntil(settings::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserSession.getInstance().isNotLoggedIn());
    }

    @Test
    public void switchesAndEntries() throws Exception {
        AppSettings prefs = AppSettings.getInstance();
        CheckBox vibration = (CheckBox) settings.findViewById(R.id.scb_notify_vibration);
        // The switches show and write the settings the app reads.
        assertEquals(prefs.isNotifyVibrationEnabled(), vibration.isChecked());
        vibration.performClick();
        // After the tap the checkbox and the stored setting must agree.
        assertEquals(vibration.isChecked(), prefs.isNotifyVibrationEnabled());
        CheckBox autoPlay = (CheckBox) settings.findViewById(R.id.scb_wifi_auto_play);
        autoPlay.performClick();
        // The default passed here is the opposite of the checkbox state, so the test passes only
        // if the key was really written; for example, checked true and nothing stored reads false.
        assertEquals(autoPlay.isChecked(), prefs.getBoolean("dm_pref_wifi_auto_play", !autoPlay.isChecked()));

        TextView cacheSize = (TextView) settings.findViewById(R.id.tv_cache_size);
        // The cache size is computed in the background, so the test waits for the label to fill
        // in.
        StandInServerRule.idleUntil(() -> cacheSize.getText().length() > 0, 5000);
        assertEquals(Formatter.formatFileSize(settings, 1000), cacheSize.getText().toString());
        settings.findViewById(R.id.rl_clear_cache).performClick();
        StandInServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        // The first clear removes the 1000-byte file and reports that clearing is done.
        assertEquals(settings.getString(R.string.dm_clear_done), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.rl_clear_cache).performClick();
        // The test reads this toast right after the second tap, with no wait, because nothing is
        // left to clear.
        assertEquals(settings.getString(R.string.dm_clear_cashe_nocashe), ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the later checks cannot match an older toast.
        ShadowToast.reset();

        settings.findViewById(R.id.rl_feedback).performClick();
        assertEquals(HCConversationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.rl_sound_edit).performClick();
        assertEquals(SoundEditActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Six quick taps on the title show the version.
        for (int i = 0; i < 6; i++) {
            settings.findViewById(R.id.center_title).performClick();
        }
        // The expected text comes from the activity's own buildVersionInfo.
        assertEquals(DmSettingActivity.buildVersionInfo(settings), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Nothing newer on the server: the check says the app is up to date.
        settings.findViewById(R.id.rl_check_new).performClick();
        StandInServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // With no newer version on the server, the toast says the app is up to date.
        assertEquals(settings.getString(R.string.version_about), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.findViewById(R.id.tv_check_new_tip).isShown());
    }
}
