/*
 * Exercises RecordActivity on a project built by hand: a ProjectPath with its dirs, empty extras
 * and a four-byte video, passed in the intent with cropFile, fname and rid. The take helper taps
 * record, waits for the recording layout, advances the main looper by a set time and taps stop.
 * The test then checks the warning for a too-short take, the progress segments and files of kept
 * takes, undo through the back arrow, and the discard dialog on back.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordProgress;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;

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
import java.time.Duration;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        logInOnWifi();
    }

    /** A take stopped at once is refused, longer ones are kept; undo drops the last; back discards the project. */
    @Test
    public void takesAreCheckedUndoneAndDiscarded() throws Exception {
        RecordProjectManager.ProjectPath path = new RecordProjectManager.ProjectPath("海边");
        // ensureDirs runs before videoPath is written.
        path.ensureDirs();
        path.extras = new Bundle();
        try (FileOutputStream out = new FileOutputStream(path.videoPath)) {
            out.write(new byte[]{0, 0, 0, 4});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra("path", path)
                .putExtra("cropFile", path.videoPath).putExtra("fname", "海边").putExtra("rid", "s1");
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        RecordProgress progress = record.findViewById(R.id.recordProgress);
        // 300 ms of idling before the first take lets the screen finish starting.
        StandInServerRule.idleFor(300);

        // A 300 ms take is refused with record_warning and adds no segment; each 3 s take adds
        // one.
        take(record, 300);
        assertEquals(record.getString(R.string.record_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress.getProgressArray().size());
        take(record, 3000);
        take(record, 3000);
        assertEquals(2, progress.getProgressArray().size());
        // The second take's file carries index 1, and the takes are merged into finalMerge.mkv.
        assertTrue(new File(path.rootDir, "recordedOriginal1.mp4").exists());
        assertTrue(new File(path.rootDir, "finalMerge.mkv").exists());

        // The first back-arrow tap drops the last take, shown by the record_delete_success toast;
        // the second empties the progress and resets the title to record_ready_record.
        record.findViewById(R.id.imageview_goback).performClick();
        StandInServerRule.idleUntil(() -> record.getString(R.string.record_delete_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, progress.getProgressArray().size());
        record.findViewById(R.id.imageview_goback).performClick();
        assertEquals(0, progress.getProgressArray().size());
        assertEquals(record.getString(R.string.record_ready_record), ((TextView) record.findViewById(R.id.center_title)).getText().toString());
        StandInServerRule.idleUntil(() -> !record.progressDialog.isShowing(), 10000);

        // Back asks for confirmation; the positive button removes the project's rootDir and
        // finishes the activity.
        record.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServerRule.idleUntil(() -> !new File(path.rootDir).exists(), 5000);
        assertTrue(record.isFinishing());
    }

    /** Taps record, waits out the countdown, lets the chronometer run for ms, taps stop and waits for the result. */
    private static void take(RecordActivity record, long ms) throws Exception {
        // Clears toasts so the wait below sees only the toast of this take.
        ShadowToast.reset();
        record.findViewById(R.id.record).performClick();
        StandInServerRule.idleUntil(() -> record.findViewById(R.id.ll_record).getVisibility() == View.VISIBLE, 10000);
        // Advances the main looper's clock by ms, so the chronometer counts that long without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        record.findViewById(R.id.record).performClick();
        // A take ends once a toast has appeared and the progress dialog is gone, within 10 s;
        // ll_record must then be hidden.
        StandInServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && !record.progressDialog.isShowing(), 10000);
        assertFalse(record.findViewById(R.id.ll_record).isShown());
    }
}
