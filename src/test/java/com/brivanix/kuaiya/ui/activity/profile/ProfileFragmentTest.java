/*
 * Checks the mine tab of MainActivity for logged-in user 10001. The first test gives 10001 one
 * follow in the server store before login, waits for the profile and its counts to load from the
 * server, and then taps every row, checking which activity each tap starts. The second test sends
 * MainActivity a new intent with "extra_jump_to_review" set and checks that it switches to the
 * mine tab and opens the user's reviews.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.AddContactActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFollowListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmProfileEditActivity;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab (ProfileFragment in MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps the view and pops the next recorded started intent, or returns null if the tap started
     * nothing; each call consumes one intent.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void mineTabShowsTheServersProfileAndCountsAndOpensEveryList() throws Exception {
        // The follow is added before login, so the tab's first load already shows a follow count
        // of 1.
        server.store().changeFollows("10001", JsonParser.parseString("{\"+\":[{\"u\":\"10004\"}]}").getAsJsonObject());
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServerRule.idleFor(300);
        // The tab's views are created only after this tap, so the wait below checks findViewById
        // for null before it reads any text.
        main.findViewById(R.id.tabview_mine).performClick();

        // 10001 has one review and one acting, one fan (10002) and follows 10004
        StandInServerRule.idleUntil(() -> main.findViewById(R.id.review_video_num_tv) != null
                && "1".equals(text(main, R.id.review_video_num_tv)) && "1".equals(text(main, R.id.tv_fans_num))
                && "1".equals(text(main, R.id.tv_follow_num)) && "小影".equals(text(main, R.id.tv_nickname)), 10000);
        assertEquals("1", text(main, R.id.acting_video_num_tv));
        assertEquals("爱看电影", text(main, R.id.tv_signature));
        // The id label carries the prefix 抢镜号： ahead of the user id.
        assertEquals("抢镜号：10001", text(main, R.id.qj_id));

        assertEquals(MyReviewActivity.class.getName(), click(main, R.id.review_video_ll).getComponent().getClassName());
        Intent actings = click(main, R.id.acting_video_ll);
        assertEquals(UserActingActivity.class.getName(), actings.getComponent().getClassName());
        assertEquals("10001", actings.getStringExtra("key_user_id"));
        // The default is false, so the test passes only if the extra is present and true, which
        // marks the list as the user's own actings.
        assertTrue(actings.getBooleanExtra("key_is_my_actings", false));
        assertEquals(MyDraftActivity.class.getName(), click(main, R.id.draft_box_ll).getComponent().getClassName());
        assertEquals(PraiseActivity.class.getName(), click(main, R.id.praise_video_ll).getComponent().getClassName());
        assertEquals(DmFansListActivity.class.getName(), click(main, R.id.ll_fans).getComponent().getClassName());
        assertEquals(DmFollowListActivity.class.getName(), click(main, R.id.ll_follow).getComponent().getClassName());
        assertEquals(DmChatAllHistoryActivity.class.getName(), click(main, R.id.notification_ll).getComponent().getClassName());
        assertEquals(DmSettingActivity.class.getName(), click(main, R.id.iv_title_setting).getComponent().getClassName());
        assertEquals(AddContactActivity.class.getName(), click(main, R.id.find_user).getComponent().getClassName());
        assertEquals(DmProfileEditActivity.class.getName(), click(main, R.id.civ_avatar).getComponent().getClassName());
    }

    @Test
    public void publishedWorkJumpOpensMyReviewsFromTheMineTab() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // The controller is kept so the later intent can be delivered to the same running
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandInServerRule.idleFor(300);
        // PublishActivity brings the running MainActivity (singleTask) back with this extra
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_jump_to_review", true));
        Activity main = controller.get();
        // peekNextStartedActivity does not remove the intent, so polling it repeatedly consumes
        // nothing.
        StandInServerRule.idleUntil(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && MyReviewActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000);
        // The jump also selects the mine tab.
        assertTrue(main.findViewById(R.id.tabview_mine).isSelected());
    }
}
