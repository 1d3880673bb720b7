/*
 * Drives the profile list screens under Robolectric against the server rule's store: a user logs
 * in, each screen is built with the extras it reads, and the test waits for titles to appear in
 * its view tree. The first test deletes a review through its card's more menu and checks that both
 * the store and the screen lose it. The second seeds likes in the store before opening the praised
 * list, then opens another user's actings and reviews and the empty draft box. Text lookup is
 * shared with OtherProfileTest through findText.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.other.OtherReviewActivity;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivanix.kuaiya.ui.activity.profile.OtherProfileTest.findText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The own and other users' video lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Sets the component of the given intent to cls, so callers pass only extras; setup() takes
     * the activity through create, start and resume before it is returned.
     */
    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /**
     * Polls the activity's decor view for a view showing text, giving up after 10 s; dialogs have
     * their own windows and are not searched here.
     */
    private static void waitForText(Activity a, String text) throws Exception {
        StandInServerRule.idleUntil(() -> findText(a.getWindow().getDecorView(), text) != null, 10000);
    }

    /**
     * Linear scan of the store's videos by id string, so it turns false only once the server side
     * has dropped that entry.
     */
    private boolean serverHasVideo(String id) {
        for (JsonElement v : server.store().list("videos")) {
            if (id.equals(v.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myReviewsListTheOwnReviewAndDeleteItOnTheServer() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity reviews = start(MyReviewActivity.class, new Intent());
        waitForText(reviews, "点评《海边》");
        assertNull(findText(reviews.getWindow().getDecorView(), "配音·告别")); // actings are not reviews

        // Climbs from the title up through the parents until a view holds the more button, so the
        // click opens this card's menu and not another row's.
        View card = (View) findText(reviews.getWindow().getDecorView(), "点评《海边》").getParent();
        while (card.findViewById(R.id.imageview_more) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.imageview_more).performClick();
        // The menu is the newest dialog, and its delete option is looked up in the dialog's own
        // window, not the activity's.
        Dialog menu = ShadowDialog.getLatestDialog();
        findText(menu.getWindow().getDecorView(), "删除").performClick();
        // The store is checked first (10 s), then the screen (5 s), so a row that disappears on
        // screen without a server delete still fails.
        StandInServerRule.idleUntil(() -> !serverHasVideo("1"), 10000);
        StandInServerRule.idleUntil(() -> findText(reviews.getWindow().getDecorView(), "点评《海边》") == null, 5000);
    }

    @Test
    public void praisedActingsAndOtherUsersWorksAndDrafts() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        server.store().like("10001", "2", true);   // a review of 10004
        server.store().like("10001", "4", true);   // an acting of 10002

        // PraiseActivity gets userId and isMe; its title and both liked videos, one acting and one
        // review, must show.
        Activity praised = start(PraiseActivity.class, new Intent().putExtra("userId", "10001").putExtra("isMe", true));
        waitForText(praised, "我点赞的视频");
        waitForText(praised, "配音·相遇");
        waitForText(praised, "点评《城市》");

        // Another user's screens take different keys: actings read key_user_id with
        // key_is_my_actings false, reviews read userId; the drafts are the logged-in user's and
        // must be empty.
        waitForText(start(UserActingActivity.class, new Intent().putExtra("key_user_id", "10002")
                .putExtra("key_is_my_actings", false)), "配音·相遇");
        waitForText(start(OtherReviewActivity.class, new Intent().putExtra("userId", "10004")), "点评《城市》");
        waitForText(start(MyDraftActivity.class, new Intent()), "草稿箱是空的");
    }
}
