/*
 * Drives a review card in the main screen's discover feed against the local HTTP server held by
 * the rule. The test logs in, waits for the card titled 点评《海边》, and taps its like area twice at
 * once: the server then holds exactly one like row and the label shows 4, selected. After a 600 ms
 * pause a third tap removes that row, and both the label and the server's sc drop to 3.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.activity.main.DiscoverFragment;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.main.VideoTabFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleFor;
import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Liking a video from its feed card: a like, a dropped second tap inside 500 ms, an unlike. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    /**
     * Reads sc, the like count, of the first video in the server's store. list returns a deep
     * copy, so each call sees the value at that moment rather than a live object.
     */
    private int likes() {
        return server.store().list("videos").get(0).getAsJsonObject().get("sc").getAsInt();
    }

    @Test
    public void cardLikeTogglesOnTheServerAndDropsTapsInsideTheWindow() throws Exception {
        login("13800000001");
        MainActivity main = screens.startMain();
        VideoTabFragment tabs = (VideoTabFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_tag_rec_follow");
        final View feed = child(tabs, DiscoverFragment.class).getView();
        // The feed arrives over HTTP, so nothing can be looked up until the card's title text
        // exists; the wait gives up after 10000 ms.
        idleUntil(() -> text(feed, "点评《海边》") != null, 10000);
        // The card is found by walking up from its title view to the enclosing ReviewCardView.
        ReviewCardView card = parent(text(feed, "点评《海边》"), ReviewCardView.class);
        TextView count = (TextView) card.findViewById(R.id.textview_praise_num);

        // Two clicks back to back: the second lands inside the card's tap window and must be
        // ignored, so the server ends with one like row.
        card.findViewById(R.id.layout_praise).performClick();
        card.findViewById(R.id.layout_praise).performClick();
        assertNull("the second tap is dropped silently", ShadowToast.getTextOfLatestToast());
        // The like request completes asynchronously, so the label and the server count are checked
        // only once the row exists.
        idleUntil(() -> server.store().list("likes").size() == 1, 5000);
        assertEquals("4", count.getText().toString());
        assertEquals(true, count.isSelected());
        assertEquals(4, likes());

        // Waiting 600 ms puts the next tap outside the 500 ms window, so it is handled as an
        // unlike.
        idleFor(600);
        card.findViewById(R.id.layout_praise).performClick();
        idleUntil(() -> server.store().list("likes").size() == 0, 5000);
        // The extra 300 ms gives the card time to show the server's answer after the row is gone.
        idleFor(300);
        assertEquals("3", count.getText().toString());
        assertEquals(3, likes());
    }
}
