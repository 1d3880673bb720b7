/*
 * Tests the acting grid as shown in the main screen's acting tab and on the screens for a user's
 * works, praised works and drafts. Screens are started through the FeedScreens rule, which ends
 * them after each test. The text helper locates cells by their visible title. One test checks that
 * a tapped cell starts the acting player and sets PlayManager's current model. Another deletes
 * items in PlayManager while the main screen is paused and expects their cells gone on resume. The
 * last checks the item lists on each of the three user screens.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.helper.PlayManager;
import com.brivanix.kuaiya.support.CommentSupportManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleFor;
import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The acting grid of the acting tab (type 1) and of a user's works, drafts and praised works (2-4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ActingFragmentTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    /**
     * Starts the screen through the rule, so it is ended after the test, and returns the activity
     * itself.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return screens.start(type, intent).get();
    }

    @Test
    public void actingTabShowsTheActingsAndOpensTheTappedOne() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        // Idles past startup before the tab tap, since taps too soon after a tab switch are
        // ignored.
        idleFor(500);
        main.findViewById(R.id.tabview_acting).performClick();
        idleFor(100);
        final View grid = main.getSupportFragmentManager().findFragmentByTag("fragment_tag_acting_feeds").getView();
        // The first acting's title appearing shows the grid has loaded. After that, the review
        // title is checked to be absent.
        idleUntil(() -> text(grid, "配音·告别") != null, 10000);
        assertNull("reviews are not actings", text(grid, "点评《海边》"));

        View cell = text(grid, "配音·相遇");
        // The click goes to the whole item view that holds the title, found through the nearest
        // RecyclerView ancestor, not to the TextView.
        parent(cell, RecyclerView.class).findContainingItemView(cell).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActingPlayActivity.class.getName(), next.getComponent().getClassName());
        // The acting grid passes 0 here, while the home feed's acting pair passes 1.
        assertEquals(0, next.getIntExtra("play_come_from", -1));
        PlayManager player = PlayManager.getInstance();
        // PlayManager's play index points at the tapped model, so the player opens on that work.
        assertEquals("配音·相遇", player.getModelAt(player.getPlayIndex()).name);
    }

    @Test
    public void worksDeletedInTheActingPlayerLeaveTheGridWhenItComesBack() throws Exception {
        ActivityController<MainActivity> controller = screens.start(MainActivity.class, new Intent());
        idleFor(500);
        controller.get().findViewById(R.id.tabview_acting).performClick();
        idleFor(100);
        final View grid = controller.get().getSupportFragmentManager().findFragmentByTag("fragment_tag_acting_feeds").getView();
        idleUntil(() -> text(grid, "配音·告别") != null, 10000);

        // The main screen is paused before the deletes, and the check comes only after resume.
        controller.pause();
        PlayManager.getInstance().onItemDeleted(0);
        PlayManager.getInstance().onItemDeleted(1);
        // After indices 0 and 1 are deleted in PlayManager and the screen resumes, neither of the
        // two titles is shown.
        controller.resume();
        idleFor(300);
        assertNull(text(grid, "配音·相遇"));
        assertNull(text(grid, "配音·告别"));
    }

    @Test
    public void gridsOfAUsersWorksPraisedWorksAndDrafts() throws Exception {
        login("13800000001");
        // This is another user's works list, so the header "TA的配音" is shown; only that user's
        // acting appears, not the other one.
        Activity works = open(UserActingActivity.class, new Intent().putExtra("key_user_id", "10002")
                .putExtra("key_is_my_actings", false));
        final View worksView = works.getWindow().getDecorView();
        idleUntil(() -> text(worksView, "配音·相遇") != null, 10000);
        assertNull(text(worksView, "配音·告别"));
        assertNotNull(text(worksView, "TA的配音"));

        // Likes video 4, then waits for the like row in the store, so the praised list loads with
        // the like already in it.
        CommentSupportManager.setSupport("4", true);
        idleUntil(() -> server.store().list("likes").size() == 1, 5000);
        // The praised list of user 10001 then shows the liked acting and not the other one.
        Activity praised = open(PraiseActivity.class, new Intent().putExtra("userId", "10001").putExtra("isMe", true));
        final View praisedView = praised.getWindow().getDecorView();
        idleUntil(() -> text(praisedView, "配音·相遇") != null, 10000);
        assertNull(text(praisedView, "配音·告别"));

        Activity drafts = open(MyDraftActivity.class, new Intent());
        // The draft box has no drafts, so its empty message is what shows.
        idleUntil(() -> text(drafts.getWindow().getDecorView(), "草稿箱是空的") != null, 5000);
    }
}
