/*
 * Opens another user's profile as logged-in user 10001 and checks it against the StandInServerRule
 * store. The first test follows, opens chat and unfollows, checking each change both in the
 * server's follows list and in the UI. The second test checks the profile's counts and the intents
 * its rows start. The third test creates twelve fans and checks that the fans list loads them in
 * pages of ten. findText does a recursive search by exact text and is used wherever a view has no
 * id to find it by.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFollowListActivity;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.other.OtherReviewActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile (HCOtherProfileActivity with OtherProfileFragment). */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order, returning the first TextView whose whole text equals the
     * given string, or null when none matches.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Compares "from" and "to" exactly on each stored entry; it throws if an entry lacks either
     * field.
     */
    private boolean follows(String from, String to) {
        for (com.google.gson.JsonElement e : server.store().list("follows")) {
            JsonObject f = e.getAsJsonObject();
            if (from.equals(f.get("from").getAsString()) && to.equals(f.get("to").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * setup() takes the activity through create, start and resume, so the profile's data loads
     * start right away.
     */
    private static Activity open(String userId) {
        // the intent ProfileIntents.createProfileIntent builds for another user
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCOtherProfileActivity.class).putExtra("userId", userId);
        return Robolectric.buildActivity(HCOtherProfileActivity.class, intent).setup().get();
    }

    @Test
    public void followFromAnotherProfileThenUnfollowWithConfirm() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity profile = open("10003");
        // Waits for the nickname and the review count together, because they can arrive
        // separately.
        StandInServerRule.idleUntil(() -> "小雨".equals(text(profile, R.id.tv_nickname))
                && "1".equals(text(profile, R.id.review_video_num_tv)), 10000);
        View follow = profile.findViewById(R.id.tv_follow_state);
        // The follow button shows because 10001 does not follow 10003 yet.
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        StandInServerRule.idleUntil(() -> follows("10001", "10003"), 10000);
        // Once the follow is stored, the button hides and the message icon takes its place.
        StandInServerRule.idleUntil(() -> follow.getVisibility() != View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_msg).getVisibility());

        // the own follow list now holds 小雨
        Activity list = Robolectric.buildActivity(DmFollowListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DmFollowListActivity.class)).setup().get();
        StandInServerRule.idleUntil(() -> findText(list.getWindow().getDecorView(), "小雨") != null, 10000);

        // chat opens from the message icon once followed
        profile.findViewById(R.id.iv_msg).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10003", chat.getStringExtra("userId"));

        // unfollow: more menu "取消关注", then confirm
        profile.findViewById(R.id.iv_title_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // If the menu has no such entry, findText returns null and the click throws, which fails
        // the test.
        findText(menu.getWindow().getDecorView(), "取消关注").performClick();
        // The menu tap opened the confirm dialog, so it is now the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the follow to leave the server store before it checks the button and the
        // toast.
        StandInServerRule.idleUntil(() -> !follows("10001", "10003"), 10000);
        StandInServerRule.idleUntil(() -> follow.getVisibility() == View.VISIBLE, 5000);
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherProfileShowsItsCountsAndOpensItsLists() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // 10002 follows 10001 and has one acting
        Activity profile = open("10002");
        // Three values are awaited together; the follow count of 1 is 10002's own follow of 10001.
        StandInServerRule.idleUntil(() -> "阿杰".equals(text(profile, R.id.tv_nickname))
                && "1".equals(text(profile, R.id.acting_video_num_tv)) && "1".equals(text(profile, R.id.tv_follow_num)), 10000);
        assertEquals("0", text(profile, R.id.review_video_num_tv));
        assertEquals("0", text(profile, R.id.tv_fans_num));
        assertEquals("配音达人", text(profile, R.id.tv_signature));

        profile.findViewById(R.id.review_video_ll).performClick();
        assertEquals(OtherReviewActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.acting_video_ll).performClick();
        Intent actings = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserActingActivity.class.getName(), actings.getComponent().getClassName());
        assertEquals("10002", actings.getStringExtra("key_user_id"));
        // The default here is true, so the test passes only if the extra is present and false; for
        // the own profile the same key is true.
        assertFalse(actings.getBooleanExtra("key_is_my_actings", true));
        profile.findViewById(R.id.praise_video_ll).performClick();
        assertEquals(PraiseActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.ll_fans).performClick();
        Intent fans = shadowOf(profile).getNextStartedActivity();
        assertEquals(DmFansListActivity.class.getName(), fans.getComponent().getClassName());
        // The fans and follow lists get the viewed user's id as "uid".
        assertEquals("10002", fans.getStringExtra("uid"));
        profile.findViewById(R.id.ll_follow).performClick();
        Intent followList = shadowOf(profile).getNextStartedActivity();
        assertEquals(DmFollowListActivity.class.getName(), followList.getComponent().getClassName());
        assertEquals("10002", followList.getStringExtra("uid"));
    }

    @Test
    public void aFansListComesInPagesOfTen() throws Exception {
        // Each of twelve logins with a distinct code (fan0 to fan11) creates a new account, whose
        // uid comes back in the response.
        for (int i = 0; i < 12; i++) {
            String fan = server.store().login(JsonParser.parseString("{\"type\":1,\"code\":\"fan" + i + "\"}")
                    .getAsJsonObject()).get("uid").getAsString();
            // The "+" array adds a follow from this fan to 10003, which gives 10003 twelve fans.
            server.store().changeFollows(fan, JsonParser.parseString("{\"+\":[{\"u\":\"10003\"}]}").getAsJsonObject());
        }
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity profile = open("10003");
        StandInServerRule.idleUntil(() -> "12".equals(text(profile, R.id.tv_fans_num)), 10000);
        profile.findViewById(R.id.ll_fans).performClick();
        Intent fansIntent = shadowOf(profile).getNextStartedActivity();
        // The fans list is built from the exact intent the profile started, so it loads 10003's
        // fans.
        Activity fans = Robolectric.buildActivity(DmFansListActivity.class, fansIntent).setup().get();
        RecyclerView list = fans.findViewById(R.id.list);
        // ten fans and the loading footer
        StandInServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 11, 10000);

        // Position 10 is the loading footer after the first ten fans; reaching it asks for the
        // next page.
        list.smoothScrollToPosition(10);   // the user scrolls to the end
        // 13 is the twelve fans plus one footer.
        StandInServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 13, 10000);
        list.smoothScrollToPosition(12);
        // A fixed wait is used here because the expected result is that nothing changes.
        StandInServerRule.idleFor(1000);
        assertEquals(13, list.getAdapter().getItemCount());   // 12 fans and the end footer: no third page
    }
}
