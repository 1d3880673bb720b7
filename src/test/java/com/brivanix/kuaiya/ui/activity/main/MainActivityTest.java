/*
 * Tests the main screen: switching bottom tabs, refreshing on a second tap, the record menu, and
 * exiting on a double back press. It also covers the extras and links delivered through
 * onNewIntent, and the dialogs for a login conflict and a removed account. Before each test,
 * openMain builds a fresh activity, idles past the tab-switch guard and clears the activities
 * started during startup, so the assertions see only what the test itself starts. The idle helper
 * runs the main looper directly; tab looks up fragments by tag; nextStarted consumes the next
 * started intent.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.ProfileFragment;
import com.brivanix.kuaiya.ui.activity.recordacting.RecordActingActivity;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.view.HcSwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Kept so that tests can deliver new intents to the running activity through newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = controller.get();
        // Taps closer than 200 ms to the last tab switch are ignored.
        StandInServerRule.idleFor(250);
        // The first creation checks for updates (nothing newer on the server).
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * Advances the main looper by the given time, which is enough for animations and posted tasks
     * that need no server.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Fragment tab(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Consumes the next started intent and returns its class name, or null when nothing was
     * started; the assertNull checks rely on the null.
     */
    private String nextStarted() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tabsSwitchRetapRefreshesRecordMenuOpensAndDoubleBackExits() throws Exception {
        // The home tab's fragment is shown and its tab is selected at start.
        assertTrue(tab("fragment_tag_rec_follow").isVisible());
        assertTrue(main.findViewById(R.id.tabview_home).isSelected());

        main.findViewById(R.id.tabview_acting).performClick();
        StandInServerRule.idleFor(250);
        assertTrue(tab("fragment_tag_acting_feeds") instanceof ActingFragment);
        assertTrue(tab("fragment_tag_acting_feeds").isVisible());
        assertFalse(tab("fragment_tag_rec_follow").isVisible());
        assertTrue(main.findViewById(R.id.tabview_acting).isSelected());
        assertFalse(main.findViewById(R.id.tabview_home).isSelected());

        // Tapping the selected tab again scrolls its list to the top and refreshes it.
        HcSwipeRefreshLayout refresh = (HcSwipeRefreshLayout) tab("fragment_tag_acting_feeds").getView()
                .findViewById(R.id.swipe_refresh_layout);
        // Waits until the first load's refresh has ended, so the refreshing state checked below
        // can only come from the second tap.
        StandInServerRule.idleUntil(() -> !refresh.isRefreshing(), 10000);
        main.findViewById(R.id.tabview_acting).performClick();
        // No idle comes between the tap and this check, so it reads the refresh state that the tap
        // itself set.
        assertTrue(refresh.isRefreshing());

        main.findViewById(R.id.tabview_review).performClick();
        StandInServerRule.idleFor(250);
        assertTrue(tab("fragment_tag_review").isVisible());
        main.findViewById(R.id.tabview_mine).performClick();
        StandInServerRule.idleFor(250);
        assertTrue(tab("fragment_tag_mine") instanceof ProfileFragment);
        assertTrue(tab("fragment_tag_mine").isVisible());
        assertFalse(tab("fragment_tag_review").isVisible());

        // The centre "+" opens the record menu; its dubbing entry starts the dubbing screen.
        main.findViewById(R.id.layout_new).performClick();
        // The 400 ms idle lets the record menu finish appearing before its entry is clicked.
        idle(400);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.layout_record).getVisibility());
        main.findViewById(R.id.layout_record_acting).performClick();
        idle(400);
        assertEquals(RecordActingActivity.class.getName(), nextStarted());
        // Choosing an entry also hides the menu again.
        assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.layout_record).getVisibility());

        // The first back press only shows the quit toast; the screen stays open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.dm_main_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A record session is started before the second back press, which then finishes the screen
        // and ends the session too.
        RecordSessionManager.getInstance().startSession();
        idle(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(RecordSessionManager.getInstance().isSessionActive());
    }

    @Test
    public void handledExtrasOpenTheirScreens() throws Exception {
        // Custom type 71 opens the chat history at position 0.
        controller.newIntent(new Intent().putExtra("msg_custom_type", 71));
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(DmChatAllHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(0, history.getIntExtra("pos", -1));

        // A notification for the id "notify" opens the history at position 1. A notification for a
        // real user id opens that user's chat instead.
        controller.newIntent(new Intent().putExtra("msg_notify", true).putExtra("userId", "notify"));
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("pos", -1));
        controller.newIntent(new Intent().putExtra("msg_notify", true).putExtra("userId", "10002"));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002", chat.getStringExtra("userId"));

        // A notification's class name in the old package naming is mapped to today's class.
        controller.newIntent(new Intent().putExtra("className",
                "com.brivanix.kuaiya.easemod.ui.activity.DmChatAllHistoryActivity").putExtra("pos", 1));
        assertEquals(DmChatAllHistoryActivity.class.getName(), nextStarted());
        // An unknown class name starts nothing.
        controller.newIntent(new Intent().putExtra("className", "no.such.Screen"));
        assertNull(nextStarted());
        // Any other screen of the app named by class stays closed to callers from outside.
        controller.newIntent(new Intent().putExtra("className",
                "com.brivanix.kuaiya.ui.activity.DmInstallActivity").putExtra("path", "/sdcard/a.apk"));
        // A class that is not on the mapped list also starts nothing, even when extras come with
        // it.
        assertNull(nextStarted());

        // A request from zapya that carries rid opens that work's detail page and passes rid
        // along.
        controller.newIntent(new Intent().putExtra("from", "zapya").putExtra("rid", "2"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("rid"));

        // A link …://open?uid=&resId= asks the server what the work is, then opens its page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kuaiya://open?uid=10001&resId=1")));
        // The link needs a server reply, so the test waits. peek leaves the intent in place so
        // that the next line can take it.
        StandInServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        detail = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("rid"));
        assertEquals("10001", detail.getStringExtra("uid"));
    }

    @Test
    public void conflictAndRemovedAccountShowTheirDialogs() {
        // The conflict extra shows a dialog with the conflict message; its button dismisses it.
        controller.newIntent(new Intent().putExtra("conflict", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connect_conflict),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        // idle(0) runs the pending main-looper tasks, so the dismissal has taken effect before the
        // check.
        idle(0);
        assertFalse(dialog.isShowing());

        // For a removed account the dialog's button goes further, opening the login screen.
        controller.newIntent(new Intent().putExtra("userRemoved", true));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connect_user_removed),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        idle(0);
        assertEquals(DmLoginSnsActivity.class.getName(), nextStarted());
    }
}
