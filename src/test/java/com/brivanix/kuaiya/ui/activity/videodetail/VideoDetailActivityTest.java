/*
 * Opens VideoDetailActivity through the FeedScreens rule on a tall screen configuration and drives
 * it against the server rule, with sample media registered. The first test comes from a feed card
 * in MainActivity and goes through comment, like, follow, share and back, checking both the page
 * and the server store lists. The second opens the page from rid and uid extras and covers
 * replies, comment praise and the new and hot tabs. The third covers the toasts shown for a
 * missing video, a 401 answer and an unreachable host. The static helpers text, parent, view and
 * child locate views, and idleUntil polls a condition within a limit given in milliseconds.
 */
package com.brivanix.kuaiya.ui.activity.videodetail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.activity.main.DiscoverFragment;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.main.VideoTabFragment;
import com.brivanix.kuaiya.ui.dialog.ShareDialog;
import com.brivanix.kuaiya.ui.view.reviewcard.ReviewCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleFor;
import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video page opened from a feed card or a notification: play, comments, reply, like, follow, share, result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VideoDetailActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    @Before
    public void registerMedia() {
        // Runs before every test, so the sample media are registered on the server.
        registerSampleMedia(server);
    }

    /**
     * Returns the text of the TextView with the given id on the activity.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void feedCardOpensTheVideoWithCommentsLikeFollowAndReturnsTheCount() throws Exception {
        login("13800000001");
        MainActivity main = screens.startMain();
        // The fragment tag locates the video tabs; child then finds the DiscoverFragment, whose
        // view holds the feed.
        VideoTabFragment tabs = (VideoTabFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_tag_rec_follow");
        final View feed = child(tabs, DiscoverFragment.class).getView();
        idleUntil(() -> text(feed, "点评《城市》") != null, 10000);
        parent(text(feed, "点评《城市》"), ReviewCardView.class).performClick();
        // Clicking the card makes MainActivity record a started intent; that intent opens the
        // detail page below.
        Intent intent = shadowOf(main).getNextStartedActivity();

        final VideoDetailActivity detail = screens.start(VideoDetailActivity.class, intent).get();
        // Waits until both a comment and the author's nickname have loaded, so the title and score
        // checks see the server data.
        idleUntil(() -> text(detail.getWindow().getDecorView(), "同意") != null && "老王".equals(shown(detail, R.id.textview_nick)), 10000);
        assertEquals("点评《城市》", shown(detail, R.id.textview_title));
        assertEquals("老王", shown(detail, R.id.textview_nick));
        assertEquals("评分 7.0", shown(detail, R.id.textview_score));
        final DanmakuVideoPlayer player = view(detail.findViewById(R.id.layout_video_player), DanmakuVideoPlayer.class);
        // Waits for player state 2, a prepared danmaku view and a comment visible on the page.
        idleUntil(() -> player.getCurrentState() == 2 && player.getDanmakuView().isPrepared()
                && text(detail.getWindow().getDecorView(), "小影") != null, 10000);
        assertNotNull(text(detail.getWindow().getDecorView(), "小影"));

        ((EditText) detail.findViewById(R.id.edittext_comment)).setText("拍得真好");
        detail.findViewById(R.id.textview_send_comment).performClick();
        idleUntil(() -> text(detail.getWindow().getDecorView(), "拍得真好") != null, 5000);
        // The small comment counter goes up to 2 after sending.
        assertEquals("（2）", shown(detail, R.id.textview_comment_num_small));
        JsonArray danmaku = server.store().list("danmaku");
        // Index 2 is the third stored danmaku, the one just sent; its resId "2" is the same id
        // that the page later returns as resPath.
        assertEquals("拍得真好", danmaku.get(2).getAsJsonObject().get("comment").getAsString());
        assertEquals("2", danmaku.get(2).getAsJsonObject().get("resId").getAsString());

        detail.findViewById(R.id.layout_praise).performClick();
        detail.findViewById(R.id.textview_follow).performClick();
        // follows reaches 2 entries: the one already stored plus the follow just made, which is at
        // index 1.
        idleUntil(() -> server.store().list("likes").size() == 1 && server.store().list("follows").size() == 2, 5000);
        idleUntil(() -> detail.findViewById(R.id.textview_follow_state).getVisibility() == View.VISIBLE, 5000);
        JsonObject like = server.store().list("likes").get(0).getAsJsonObject();
        assertEquals("10001", like.get("uid").getAsString());
        assertEquals("2", like.get("resId").getAsString());
        // The praise counter shows 2 after the like.
        assertEquals("2", shown(detail, R.id.textview_praise_num));
        assertEquals("10004", server.store().list("follows").get(1).getAsJsonObject().get("to").getAsString());
        assertEquals("已关注", shown(detail, R.id.textview_follow_state));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textview_follow_state).getVisibility());

        detail.findViewById(R.id.imageview_share).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);

        // Going back finishes the page with RESULT_OK and returns the comment count and resPath
        // for the feed card.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("commentCount", 0));
        assertEquals("2", shadowOf(detail).getResultIntent().getStringExtra("resPath"));
    }

    /**
     * Opens the page the way a notification does: rid and uid extras plus "from" set to "notify".
     */
    private VideoDetailActivity open(String rid, String uid) {
        return screens.start(VideoDetailActivity.class, new Intent().putExtra("rid", rid).putExtra("uid", uid)
                .putExtra("from", "notify")).get();
    }

    @Test
    public void replyPraiseAndSortingOfComments() throws Exception {
        login("13800000001");
        final VideoDetailActivity detail = open("1", "10001");
        final View root = detail.getWindow().getDecorView();
        // Waits until a comment author's name is shown, so the comment list has loaded.
        idleUntil(() -> text(root, "阿杰") != null, 10000);

        ((View) text(root, "说得好").getParent().getParent()).findViewById(R.id.layout_praise).performClick();
        // Waits for one stored comment like and for the row's own counter to read "1".
        idleUntil(() -> server.store().list("danmakuLikes").size() == 1 && "1".equals(((TextView) ((View) text(root, "说得好").getParent().getParent())
                .findViewById(R.id.textview_praise_num)).getText().toString()), 5000);
        assertEquals("1", server.store().list("danmakuLikes").get(0).getAsJsonObject().get("id").getAsString());
        // The praised comment's spt field on the server becomes 1.
        assertEquals(1, server.store().list("danmaku").get(0).getAsJsonObject().get("spt").getAsInt());

        // Clicking a comment's text turns the input into a reply to its author, as shown by the
        // hint.
        text(root, "说得好").performClick();
        EditText input = (EditText) detail.findViewById(R.id.edittext_comment);
        idleUntil(() -> "回复 阿杰".equals(String.valueOf(input.getHint())), 5000);
        input.setText("谢谢");
        detail.findViewById(R.id.textview_send_comment).performClick();
        idleUntil(() -> text(root, "回复@阿杰：谢谢") != null, 5000);
        JsonObject reply = server.store().list("danmaku").get(2).getAsJsonObject();
        // pid 1 is the id of the comment replied to, the same id that was recorded in danmakuLikes
        // above.
        assertEquals(1, reply.get("pid").getAsInt());
        assertEquals("谢谢", reply.get("comment").getAsString());

        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recyclerview);
        // After each tab click, child 1 of the list is checked to see which comment the new order
        // puts there.
        detail.findViewById(R.id.textview_tab_new).performClick();
        idleFor(300);
        assertNotNull("newest first", text(list.getChildAt(1), "回复@阿杰：谢谢"));
        detail.findViewById(R.id.textview_tab_hot).performClick();
        idleFor(300);
        assertNotNull("most praised first", text(list.getChildAt(1), "说得好"));
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.textview_praise_num)).getText().toString());
    }

    @Test
    public void detailErrorsCloseOnAMissingVideoAndWarnOnNoLoginOrNoNetwork() throws Exception {
        // Rid 99 is not in the store, so the page shows the deleted toast and finishes.
        VideoDetailActivity gone = open("99", "10001");
        idleUntil(() -> "作品已删除".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(gone.isFinishing());

        // The stand-in shows a video to anyone, so a 401 comes from a server that answers nothing else.
        HttpServer unauthorized401 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unauthorized401.createContext("/", exchange -> {
            byte[] body = "{\"errorCode\":401}".getBytes("UTF-8");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        unauthorized401.start();
        try {
            // Points the app's API host at this server; the host keeps this value after the server
            // stops.
            ApiUrls.setHost("127.0.0.1:" + unauthorized401.getAddress().getPort());
            VideoDetailActivity unauthorized = open("1", "10001");
            idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), 5000);
            // A 401 only warns with a toast; the page stays open.
            assertFalse(unauthorized.isFinishing());
        } finally {
            // Stopped in finally, so the port closes even when an assertion fails; the last open
            // relies on it being closed.
            unauthorized401.stop(0);
        }
        VideoDetailActivity offline = open("1", "10001"); // the host now names a closed port
        // With nothing listening, the page shows the no-network toast within 10 s and stays open.
        idleUntil(() -> "网络未连接".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(offline.isFinishing());
    }
}
