/*
 * Drives the main screen's review tab against the data served by the StandInServerRule, checks
 * which reviews appear and where the hot-user row sits, and follows a user from that row. It then
 * opens the ranking screen the row links to and follows another user there. Each follow is first
 * confirmed in the server's "follows" store through follows(), and only then is the changed label
 * checked. The login, screen-start and view-lookup helpers (login, view, text) come from
 * FeedScreens through its static import.
 */
package com.brivanix.kuaiya.ui.activity.main.review;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.activity.QjHotUserActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.hotuser.ReviewHotUserView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleFor;
import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The review tab with its hot-user row, and the ranking it opens (follow from both). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomeFragmentTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    /**
     * Matches by substring on the serialized follow list, so "from" must come directly before "to"
     * inside an entry. The string is not closed with a brace, so further fields after "to" still
     * match; for example follows("10001", "10004") looks for {"from":"10001","to":"10004".
     */
    private boolean follows(String from, String to) {
        return server.store().list("follows").toString().contains("{\"from\":\"" + from + "\",\"to\":\"" + to + "\"");
    }

    @Test
    public void reviewTabShowsReviewsAndHotUsersAndTheRankingFollows() throws Exception {
        login("13800000001");
        MainActivity main = screens.startMain();
        // Lets the main screen's startup work run before the tab is tapped.
        idleFor(500);
        main.findViewById(R.id.tabview_review).performClick();
        idleFor(100);
        // The review fragment is found by its tag after the tab switch, and its root view is the
        // scope for every lookup below.
        final View review = main.getSupportFragmentManager().findFragmentByTag("fragment_tag_review").getView();
        // The hot-user row is filled asynchronously, so the test waits up to 10 s for it before it
        // checks any text.
        idleUntil(() -> view(review, ReviewHotUserView.class) != null, 10000);
        assertNotNull(text(review, "点评《雪山》"));
        // This text must be absent from the review tab; text() returns null when nothing matches.
        assertEquals(null, text(review, "配音·相遇"));
        RecyclerView list = view(review, RecyclerView.class);
        View hotRow = list.findContainingItemView(view(review, ReviewHotUserView.class));
        // Adapter positions are zero-based, so 2 is the third row.
        assertEquals("the hot-user row is the third row", 2, list.getChildAdapterPosition(hotRow));
        // most played first, the champion in the middle slot
        assertEquals("小影", ((TextView) hotRow.findViewById(R.id.hotuser_two).findViewById(R.id.textview_name)).getText().toString());
        assertEquals("老王", ((TextView) hotRow.findViewById(R.id.hotuser_one).findViewById(R.id.textview_name)).getText().toString());

        // Follows the user in the hotuser_one slot (老王 above), which the server records as 10001
        // following 10004.
        hotRow.findViewById(R.id.hotuser_one).findViewById(R.id.textview_follow).performClick();
        idleUntil(() -> follows("10001", "10004"), 5000);
        // The server write is awaited first, then the label, so a failure shows which of the two
        // steps did not happen.
        idleUntil(() -> text(review, "已关注") != null, 5000);

        hotRow.findViewById(R.id.layout_more).performClick();
        // Under Robolectric the tap only records the intent, so the test starts the ranking
        // activity itself from that intent.
        Intent ranking = shadowOf(main).getNextStartedActivity();
        final Activity hot = screens.start(QjHotUserActivity.class, ranking).get();
        idleUntil(() -> text(hot.getWindow().getDecorView(), "阿杰") != null, 10000);
        assertEquals("阿杰", ((TextView) hot.findViewById(R.id.tv_bronze_name)).getText().toString());
        assertEquals("小雨", ((TextView) hot.findViewById(R.id.name)).getText().toString());
        // The silver slot (小雨) already shows as followed, so the ranking reads follow state from
        // the server.
        assertEquals(View.VISIBLE, hot.findViewById(R.id.tv_action_silver_followed).getVisibility());
        hot.findViewById(R.id.tv_action_bronze).performClick();
        // Tapping bronze (阿杰) must store 10001 following 10002.
        idleUntil(() -> follows("10001", "10002"), 5000);
        idleUntil(() -> hot.findViewById(R.id.tv_action_bronze_followed).getVisibility() == View.VISIBLE, 5000);
    }
}
