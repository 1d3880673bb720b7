/*
 * Tests the voice changer screen and its presets, which SoundDatabase keeps as a process
 * singleton. The first test reaches the screen from the settings, records a WAV, checks its
 * header, raises the pitch, plays the changed file and saves it as a preset. The second fills the
 * store with six presets, adds a seventh, sees an eighth refused and deletes by name. setUp
 * empties the store first, so counts start at zero in each test.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.DmSettingActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundDatabase;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.findItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundEditActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        logInOnWifi();
        // The preset store is a process singleton: each test starts from an empty list.
        while (SoundDatabase.getInstance().deleteSound(1)) {
            continue;
        }
    }

    /** From the settings: record a WAV, raise the pitch, play the changed voice, save it as a preset. */
    @Test
    public void recordedVoiceIsChangedPlayedAndSavedAsPreset() throws Exception {
        DmSettingActivity settings = Robolectric.buildActivity(DmSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_sound_edit).performClick();
        SoundEditActivity edit = next(settings, SoundEditActivity.class);

        // Two taps one second apart record and stop; the file is then read from recordPath.
        edit.findViewById(R.id.record).performClick();
        StandInServerRule.idleFor(1000);
        edit.findViewById(R.id.record).performClick();
        // A WAV header is 44 bytes, with RIFF at 0 and the little-endian data size at byte 40, so
        // a 32044-byte file must hold 32000 there; reverseBytes turns readInt's big-endian value
        // around.
        try (RandomAccessFile wav = new RandomAccessFile(edit.recordPath, "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            wav.seek(40);
            assertEquals(wav.length() - 44, Integer.reverseBytes(wav.readInt()));
            assertTrue(wav.length() > 44);
        }

        SeekBar pitch = edit.findViewById(R.id.pitch_seek);
        // setProgress does not call onStopTrackingTouch, so it is called by hand; progress 18 ends
        // up as pitch 6 in the saved preset.
        pitch.setProgress(18);
        edit.onStopTrackingTouch(pitch);
        // With a recording present the record button plays the changed voice; the changed file
        // must hold more than a 44-byte header.
        edit.findViewById(R.id.record).performClick();
        StandInServerRule.idleUntil(() -> edit.player != null && edit.player.isPlaying(), 5000);
        assertTrue(new File(edit.changedPath).length() > 44);

        // Confirming the name dialog adds a row with that name; awaitItem returns its sound_index
        // view.
        edit.findViewById(R.id.create_sound).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit)).setText("高音");
        ShadowDialog.getLatestDialog().findViewById(R.id.verify).performClick();
        awaitItem(edit, "高音", R.id.sound_index);
        SoundModel saved = SoundDatabase.getInstance().getSound(1);
        assertEquals(6f, saved.pitch, 0f);
    }

    /** A preset can be made while at most six exist, so seven at most; deleting one drops every preset of its name. */
    @Test
    public void presetsStopAtSevenAndAreDeletedByName() throws Exception {
        SoundDatabase presets = SoundDatabase.getInstance();
        // Six presets, one name twice; the dialog still opens at six, and saving makes seven.
        for (String name : new String[]{"低音", "回声", "低音", "空旷", "尖声", "沙哑"}) {
            presets.insertSound(name, -3, 0.2f, 0.5f);
        }
        SoundEditActivity edit = Robolectric.buildActivity(SoundEditActivity.class).setup().get();
        edit.findViewById(R.id.create_sound).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit)).setText("童声");
        ShadowDialog.getLatestDialog().findViewById(R.id.verify).performClick();
        assertEquals(7, presets.count());

        // At seven no new dialog opens: the latest dialog is still the one closed before, so
        // isShowing is false, and a toast names the limit 6.
        edit.findViewById(R.id.create_sound).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(7, presets.count());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("6"));

        StandInServerRule.idleFor(200);
        // Deleting the 低音 row removes both presets of that name, 7 to 5, while 回声 stays listed.
        awaitItem(edit, "低音", R.id.sound_delete_index).performClick();
        assertEquals(5, presets.count());
        StandInServerRule.idleFor(200);
        assertNull(findItem(edit, "低音", View.NO_ID));
        awaitItem(edit, "回声", View.NO_ID);
    }
}
