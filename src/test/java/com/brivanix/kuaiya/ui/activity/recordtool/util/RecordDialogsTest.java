/*
 * Exercises two dialogs under Robolectric, with a logged-in user on Wi-Fi and the server rule
 * running: the re-score dialog reached from My reviews, and the clip player opened from the
 * dubbing screen. Each test picks up the dialog through ShadowDialog.getLatestDialog, drives its
 * views by id, and checks either the server store or the dialog's seek bar.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.util;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.ui.ClipRecordActivity;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.findAll;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The dialogs of the record flows (crop progress and preset name are covered with their screens). */
@RunWith(RobolectricTestRunner.class)
public class RecordDialogsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so both dialogs are reached as a logged-in user.
        logInOnWifi();
    }

    /** The score dialog of an own review starts at its score and sends the new one. */
    @Test
    public void scoreDialogRescoresAReview() throws Exception {
        MyReviewActivity reviews = Robolectric.buildActivity(MyReviewActivity.class).setup().get();
        // Opens the review row's more menu, which shows as the latest dialog.
        awaitItem(reviews, "点评《海边》", R.id.imageview_more).performClick();
        // Scans every TextView in the menu's window and clicks the one whose text is the re-score
        // label; that click opens the score dialog, which then becomes the latest.
        for (TextView item : findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            if (item.getText().toString().equals(reviews.getString(R.string.qj_video_re_score))) {
                item.performClick();
            }
        }
        Dialog score = ShadowDialog.getLatestDialog();
        // The dialog opens showing the review's current score as stored on the server.
        assertEquals("8.5", ((TextView) score.findViewById(R.id.textview_score)).getText().toString());
        ((SeekBar) score.findViewById(R.id.seekbar)).setProgress(90);
        score.findViewById(R.id.button_commit).performClick();
        // The dialog closes once the commit finishes, so the stored score is read only after that.
        StandInServerRule.idleUntil(() -> !score.isShowing(), 10000);
        // Exact comparison (delta 0) of the first stored video's sco field.
        assertEquals(9.0, server.store().list("videos").get(0).getAsJsonObject().get("sco").getAsDouble(), 0);
    }

    /** The clip player of the dubbing screen plays the whole material and stops when closed. */
    @Test
    public void clipPlayerPlaysTheMaterialUntilClosed() throws Exception {
        // Takes the first material in the server store, converted to JSON text and parsed with
        // VideoClipDetails.parseList.
        VideoClipDetails clip = VideoClipDetails.parseList(new JSONArray(server.store().list("materials").toString())).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipRecordActivity.class)
                .putExtra(ClipRecordActivity.EXTRA_KEY_CLIP_DETAILS, clip).putExtra(ClipRecordActivity.EXTRA_KEY_ROLE_NAME, clip.roles[0].name);
        ClipRecordActivity record = Robolectric.buildActivity(ClipRecordActivity.class, intent).setup().get();
        record.findViewById(R.id.view_clip).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        SeekBar bar = player.findViewById(R.id.seekbar);
        // The seek bar covers the whole clip: its maximum is the clip's duration.
        assertEquals(clip.duration, bar.getMax());
        // Progress rising above 0 shows that playback has advanced.
        StandInServerRule.idleUntil(() -> bar.getProgress() > 0, 5000);

        player.findViewById(R.id.cancel).performClick();
        assertFalse(player.isShowing());
        // Progress is sampled right after closing; it must be the same after 500 ms of idling,
        // which shows that playback has stopped.
        int stopped = bar.getProgress();
        StandInServerRule.idleFor(500);
        assertEquals(stopped, bar.getProgress());
    }
}
