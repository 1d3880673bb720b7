/*
 * Tests how CropActivity picks the crop window from the clip length the player reports. Each clip
 * is a four-byte file in the cache dir whose length is put in a map that the media info provider
 * reads, so the activity sees the chosen duration. Short clips are cropped straight away and the
 * record intent's path extras carry cropStart and cropDuration; a long clip waits for the user to
 * drag the range bar and press crop.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.content.Intent;
import android.view.MotionEvent;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.view.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitStarted;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.find;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Length in ms per data source, filled by clip(); a source missing here gives null, which
     * fails on unboxing, so every file played must go through clip() first.
     */
    private final Map<DataSource, Integer> lengths = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        logInOnWifi();
        // Replaces the 15 s provider that logInOnWifi installs, so lengths come from the map.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengths.get(source), 0));
    }

    /** Under five minutes the clip is cropped at once: whole up to three minutes, else three minutes from 6 s. */
    @Test
    public void shortClipsAreCroppedAtOnce() throws Exception {
        // Each case is {seconds, start ms, duration ms}: 100 s stays whole, 0 and 100000; 240 s is
        // over three minutes, so 180000 is taken from 6000.
        int[][] cases = {{100, 0, 100000}, {240, 6000, 180000}};
        for (int[] c : cases) {
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, clip("clip" + c[0], c[0])).setup().get();
            Intent record = awaitStarted(crop, 10000);
            RecordProjectManager.ProjectPath path = record.getParcelableExtra("path");
            assertEquals(c[1], path.extras.getLong("cropStart"));
            assertEquals(c[2], path.extras.getLong("cropDuration"));
            // remainingCropDuration is static and left at 180000 minus the cropped length: 80000
            // for the first case, 0 for the second.
            assertEquals(180000 - c[2], CropActivity.remainingCropDuration);
            // The cropFile must be 4 bytes long, the size clip() writes.
            assertEquals(4, new File(record.getStringExtra("cropFile")).length());
            assertFalse(crop.progressDialog.isShowing());
            assertTrue(crop.isFinishing());
        }
        // A draft re-edited from the list brings its stored length as a double, and that length decides.
        CropActivity draft = Robolectric.buildActivity(CropActivity.class, clip("draft", 185).putExtra("duration", 170.0)).setup().get();
        // The 185 s file length is not used: the 170.0 s extra gives a whole crop of 170000 ms
        // from 0.
        RecordProjectManager.ProjectPath path = awaitStarted(draft, 10000).getParcelableExtra("path");
        assertEquals(0, path.extras.getLong("cropStart"));
        assertEquals(170000, path.extras.getLong("cropDuration"));
    }

    /** From five minutes on the user picks a window of at most three minutes and at least 20 s. */
    @Test
    public void longClipIsCroppedWithinTheBounds() throws Exception {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, clip("long", 400)).setup().get();
        // Waits up to 10 s for cropBt to be enabled; the bar then starts at the three-minute
        // maximum.
        StandInServerRule.idleUntil(() -> crop.findViewById(R.id.cropBt).isEnabled(), 10000);
        assertFalse(crop.progressDialog.isShowing());
        RangeSeekBar bar = find(crop.findViewById(R.id.ll_seek_bar), RangeSeekBar.class);
        assertEquals(180000, bar.getSelectedMaxValue());
        // Touches map x positions to values only after the bar is laid out with a width.
        StandInServerRule.idleUntil(() -> bar.getWidth() > 0, 5000);

        // Presses the right thumb one thumb width in from the bar's end and drags it to x 0; the
        // window stops at the 20 s minimum instead of reaching zero.
        float right = bar.getWidth() - bar.seekWidth;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 5, 0));
        assertEquals(20000, bar.getSelectedMaxValue());
        crop.findViewById(R.id.cropBt).performClick();

        RecordProjectManager.ProjectPath path = awaitStarted(crop, 10000).getParcelableExtra("path");
        assertEquals(0, path.extras.getLong("cropStart"));
        assertEquals(20000, path.extras.getLong("cropDuration"));
        // Unlike the short clips, the crop screen stays open after it starts the recording screen.
        assertFalse(crop.isFinishing());
    }

    /** The extras CropLauncher gives a material of the given length (the player tells the length). */
    private Intent clip(String name, int seconds) throws Exception {
        // Only four bytes are written; the length the activity sees is the map entry for the same
        // path, seconds times 1000, so 400 gives 400000.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 4});
        }
        lengths.put(DataSource.toDataSource(video.getPath()), seconds * 1000);
        return new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("rid", "s1")
                .putExtra("filePath", video.getPath()).putExtra("kid", "{}").putExtra("fname", name)
                .putExtra("sourceUrl", video.getPath()).putExtra("desc", name);
    }
}
