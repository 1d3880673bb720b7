/*
 * Robolectric tests of the acting player screen, run as a signed-in user against the store that
 * StandInServerRule serves. One test reaches the player from the user's own actings list and
 * deletes the work through the more menu and its confirm dialog. The other starts the player with
 * a model read from a stored video record, then posts a comment and a follow. Each test checks the
 * screen first and then the rows in the server's store, and uses the video helper to look up a
 * stored record by id.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActingPlayActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both screens load as the user whose id, 10001, the second test
        // later finds in the follow row.
        logInOnWifi();
    }

    /** From the own actings list: the acting plays and its author deletes it. */
    @Test
    public void ownActingPlaysAndIsDeleted() throws Exception {
        // Both extras are needed: the user id chooses whose actings are listed, and
        // key_is_my_actings marks the list as the signed-in user's own.
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), UserActingActivity.class)
                .putExtra("key_user_id", "10001").putExtra("key_is_my_actings", true);
        UserActingActivity list = Robolectric.buildActivity(UserActingActivity.class, mine).setup().get();
        // Clicking the row that carries this title opens the player, and next picks up the
        // activity that the list started.
        awaitItem(list, "配音·告别", View.NO_ID).performClick();
        ActingPlayActivity play = next(list, ActingPlayActivity.class);
        assertEquals("配音·告别", ((TextView) play.findViewById(R.id.title)).getText().toString());
        // The follow check waits until the progress bar is no longer visible, so it reads the
        // button after loading ends, not its state while the screen is still loading.
        StandInServerRule.idleUntil(() -> play.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 5000);
        assertEquals(View.GONE, play.findViewById(R.id.add_follow).getVisibility());

        // The 500 ms idle gives the more menu time to show before its delete entry is clicked.
        play.findViewById(R.id.more).performClick();
        StandInServerRule.idleFor(500);
        play.findViewById(R.id.mine_delete_wrapper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The player finishing is the sign that the confirmed delete completed; this wait is given
        // a 10 s limit.
        StandInServerRule.idleUntil(play::isFinishing, 10000);
        // After the delete, no stored video has id 5, so the request reached the server and not
        // just the list.
        assertEquals(null, video("5"));
    }

    /** From a link: another user's acting loops, shows its comments, takes a new one and a follow. */
    @Test
    public void othersActingTakesACommentAndAFollow() throws Exception {
        // A bare Activity stands in as the caller, so the player is started through its static
        // start method rather than from a list.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The model comes from video 4's stored JSON run through Gson, so the player gets the same
        // fields the server holds.
        ActingPlayActivity.start(host, new Gson().fromJson(video("4").toString(), RecommendModel.class));
        ActingPlayActivity play = next(host, ActingPlayActivity.class);
        View follow = play.findViewById(R.id.add_follow);
        StandInServerRule.idleUntil(() -> play.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 5000);
        // The follow button shows here, unlike in the own-list test, because video 4 is not the
        // signed-in user's work.
        assertEquals(View.VISIBLE, follow.getVisibility());

        play.findViewById(R.id.comment_icon).performClick();
        ((TextView) play.findViewById(R.id.et_comment)).setText("演得真像");
        play.findViewById(R.id.btn_submit_comment).performClick();
        // The comment count reading "1" is the screen's sign that the comment was accepted.
        StandInServerRule.idleUntil(() -> "1".equals(((TextView) play.findViewById(R.id.comment_count)).getText().toString()), 10000);
        // get(2) is the third stored danmaku row; the two rows before it are already in the store,
        // so the new comment lands at index 2.
        JsonObject sent = server.store().list("danmaku").get(2).getAsJsonObject();
        assertEquals("4", sent.get("resId").getAsString());
        assertEquals("演得真像", sent.get("comment").getAsString());

        follow.performClick();
        // The store already holds one follow row, so a size of 2 means the new follow was saved,
        // and it sits at index 1.
        StandInServerRule.idleUntil(() -> server.store().list("follows").size() == 2, 10000);
        JsonObject row = server.store().list("follows").get(1).getAsJsonObject();
        assertEquals("10001", row.get("from").getAsString());
        assertEquals("10002", row.get("to").getAsString());
        // Once the follow succeeds, the button stops being visible.
        StandInServerRule.idleUntil(() -> follow.getVisibility() != View.VISIBLE, 5000);
    }

    /**
     * Scans the stored videos in order and returns the first whose id matches, or null when none
     * does; the first test relies on the null.
     */
    private JsonObject video(String id) {
        for (JsonElement e : server.store().list("videos")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
