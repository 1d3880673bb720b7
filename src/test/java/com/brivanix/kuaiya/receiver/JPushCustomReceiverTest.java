/*
 * Sends push broadcasts the way the system would and checks where they land in
 * DmChatAllHistoryActivity. Notices of z_msg_type 70 and 71 go to the tab of type 0, and 11 goes
 * to the tab of type 1. Rows are created and bound by hand through each tab's NotifyMessageAdapter
 * so their click handlers can be exercised: a comment row opens VideoDetailActivity, and a
 * follower row's action button makes 10001 follow 10003 on the server. At the end the centre is
 * closed while a tap is still pending, and the test checks that no screen is started.
 */
package com.brivanix.kuaiya.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.adapter.NotifyMessageAdapter;
import com.brivanix.kuaiya.es.ui.fragment.DmCommentNotifyFragment;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.easemob.chat.HCNotifyMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, and the comment and notification tabs of the message centre. */
@RunWith(RobolectricTestRunner.class)
public class JPushCustomReceiverTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The pushes are received while user 10001 is logged in.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
    }

    /** Delivers a push as the system does to the receiver the manifest declares for it. */
    private void push(String id, String msg, String ext) {
        // The action and the package category match the receiver declared in the manifest; the
        // payload wraps msg and ext in an object with err 0, and the message id goes in its own
        // extra.
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "{\"err\":0,\"msg\":" + msg + ",\"ext\":" + ext + "}")
                .putExtra("cn.jpush.android.MSG_ID", id);
        app.sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper, so idling the looper runs the receiver
        // before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the DmCommentNotifyFragment whose type argument equals position and returns its list
     * adapter, or null when that fragment does not exist yet.
     */
    private static NotifyMessageAdapter tab(DmChatAllHistoryActivity centre, int position) {
        for (Fragment f : centre.getSupportFragmentManager().getFragments()) {
            if (f instanceof DmCommentNotifyFragment && f.getArguments().getInt("type") == position) {
                return (NotifyMessageAdapter) ((RecyclerView) f.getView().findViewById(R.id.rv_comment)).getAdapter();
            }
        }
        return null;
    }

    @Test
    public void pushedCommentsLikesAndFollowersShowInTheMessageCentre() throws Exception {
        // Three pushes: types 71 and 70 from 10002 and 10004 about resource 1, and a follower
        // notice of type 11 from 10003 that carries the name shown later.
        push("p1", "{\"z_msg_type\":\"71\",\"tm\":0}", "{\"rUid\":\"10002\",\"m\":\"拍得真好\",\"resId\":1,\"uid\":\"10001\"}");
        push("p2", "{\"z_msg_type\":\"70\",\"tm\":0}", "{\"rUid\":\"10004\",\"resId\":1,\"uid\":\"10001\"}");
        push("p3", "{\"z_msg_type\":\"11\",\"tm\":0}", "{\"rUid\":\"10003\",\"n\":\"小雨\"}");

        // a comment notice opens the message centre on its first tab (MainActivity passes pos 0)
        ActivityController<DmChatAllHistoryActivity> opened = Robolectric.buildActivity(DmChatAllHistoryActivity.class,
                new Intent(app, DmChatAllHistoryActivity.class).putExtra("pos", 0)).setup();
        DmChatAllHistoryActivity centre = opened.get();
        NotifyMessageAdapter comments = tab(centre, 0);
        assertEquals(2, comments.getDataCount());
        // The adapter's order is not fixed by the test, so the two types are sorted before they
        // are compared.
        int[] types = {comments.getItem(0).type, comments.getItem(1).type};
        java.util.Arrays.sort(types);
        assertEquals("[70, 71]", java.util.Arrays.toString(types));

        // a tapped comment opens its work
        int at = comments.getHeaderCount() + (comments.getItem(0).type == 71 ? 0 : 1);
        // The holder is created and bound outside any RecyclerView layout, so binding sets up the
        // row's click handler for the chosen item.
        RecyclerView.ViewHolder comment = comments.onCreateViewHolder(new FrameLayout(centre), comments.getItemViewType(at));
        comments.onBindViewHolder((com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder<HCNotifyMessage>) comment, at);
        comment.itemView.performClick();
        // The work opens after an asynchronous step, so the test waits on peekNextStartedActivity
        // before taking the intent.
        StandInServerRule.idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null, 10000);
        assertEquals(VideoDetailActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

        ((ViewPager) centre.findViewById(R.id.view_pager)).setCurrentItem(1);
        StandInServerRule.idleFor(100);
        NotifyMessageAdapter notices = tab(centre, 1);
        assertEquals(1, notices.getDataCount());
        HCNotifyMessage follower = notices.getItem(0);
        assertEquals(11, follower.type);

        // the new follower's row offers to follow back
        RecyclerView.ViewHolder row = notices.onCreateViewHolder(new FrameLayout(centre), notices.getItemViewType(notices.getHeaderCount()));
        notices.onBindViewHolder((com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder<HCNotifyMessage>) row, notices.getHeaderCount());
        assertEquals("小雨", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        // The follow-back button writes the follow to the server, and the wait ends once the store
        // shows 10001 following 10003.
        row.itemView.findViewById(R.id.btn_action).performClick();
        StandInServerRule.idleUntil(() -> ChatTesting.follows(server.store(), "10001", "10003"), 10000);

        // a reply that comes after the centre has closed is dropped
        comment.itemView.performClick();
        // The first row's click is repeated and the centre is paused, stopped and destroyed right
        // after it; 1.5 s later no activity has been started.
        opened.pause().stop().destroy();
        StandInServerRule.idleFor(1500);
        assertNull(shadowOf(centre).getNextStartedActivity());
    }

}
