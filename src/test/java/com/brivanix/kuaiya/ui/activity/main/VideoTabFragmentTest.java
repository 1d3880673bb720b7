/*
 * Tests the home tab's two pages in the main screen, with media registered so that the feed videos
 * can play. On the recommend page it covers the banner link, inline play of a review with its
 * danmaku, fullscreen and back, and sending a danmaku. It also covers the acting pair card and a
 * short-video card at the end of the list. On the follow page it covers which works are listed and
 * how the next page loads from its cursor; the private publish helper adds works on the server
 * before the screen opens.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.helper.PlayManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.DmMessageWebActivity;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.view.actingcard.RecActingCardView;
import com.brivanix.kuaiya.ui.view.banners.BannerView;
import com.brivanix.kuaiya.ui.view.reviewcard.RecShortVideoCardView;
import com.brivanix.kuaiya.ui.view.reviewcard.ReviewCardView;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home tab, recommend page (banner, cards, inline play with danmaku) and follow page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VideoTabFragmentTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    @Before
    public void registerMedia() {
        // Registers media before each test: ShadowMediaPlayer cannot play a source with no
        // registered media info, and every feed video uses the sample URL.
        registerSampleMedia(server);
    }

    private VideoTabFragment openHomeTab() {
        MainActivity main = screens.startMain();
        // The home tab's fragment, found by tag, holds the recommend and follow pages as child
        // fragments.
        return (VideoTabFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_tag_rec_follow");
    }

    @Test
    public void recommendFeedPlaysInlineWithDanmakuAndFollowFeedShowsFollowedWorks() throws Exception {
        // Logs in before opening the screen, so the follow page loads that account's followed
        // works and the danmaku is sent under user id 10002.
        login("13800000002");
        VideoTabFragment tabs = openHomeTab();
        final View discover = child(tabs, DiscoverFragment.class).getView();
        // Waits for both the review card and a banner image, since the next steps click each of
        // them.
        idleUntil(() -> text(discover, "点评《海边》") != null && view(view(discover, BannerView.class), ImageView.class) != null, 10000);
        // A click on the banner image opens the web screen with the album's URL and title.
        view(view(discover, BannerView.class), ImageView.class).performClick();
        Intent web = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(DmMessageWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/album/1", web.getStringExtra("webUrl"));
        assertEquals("本周精选", web.getStringExtra("title"));

        parent(text(discover, "点评《海边》"), ReviewCardView.class).findViewById(R.id.layout_top).performClick();
        // Inline play counts as ready when the player is in state 2 and its danmaku view is
        // prepared.
        idleUntil(() -> {
            DanmakuVideoPlayer p = view(parent(text(discover, "点评《海边》"), ReviewCardView.class), DanmakuVideoPlayer.class);
            return p != null && p.getCurrentState() == 2 && p.getDanmakuView().isPrepared();
        }, 10000);
        ReviewCardView card = parent(text(discover, "点评《海边》"), ReviewCardView.class);
        final DanmakuVideoPlayer player = view(card, DanmakuVideoPlayer.class);
        assertNotNull("the video's danmaku list is loaded into the player", player.getParser());
        // Fullscreen moves the player under android.R.id.content.
        player.getFullscreenButton().performClick();
        assertEquals(android.R.id.content, ((View) player.getParent()).getId());
        // Back leaves fullscreen and returns the player to its card, without finishing the screen,
        // and playback stays in state 2.
        tabs.getActivity().onBackPressed();
        idleUntil(() -> parent(player, ReviewCardView.class) != null, 5000);
        assertFalse(tabs.getActivity().isFinishing());
        assertEquals(2, player.getCurrentState());
        ((EditText) card.findViewById(R.id.edittext_danmu)).setText("好看");
        // The success toast is the sign of delivery; the new danmaku is then the third stored row,
        // carrying the video id, the user id and the text.
        card.findViewById(R.id.textview_send_danmu).performClick();
        idleUntil(() -> "弹幕发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        JsonObject sent = server.store().list("danmaku").get(2).getAsJsonObject();
        assertEquals("1", sent.get("resId").getAsString());
        assertEquals("10002", sent.get("uid").getAsString());
        assertEquals("好看", sent.get("comment").getAsString());

        // The follow page lists the followed user's works, both the review and the acting, but not
        // a review by an unfollowed user.
        View follow = child(tabs, FollowFragment.class).getView();
        idleUntil(() -> text(follow, "配音·告别") != null, 10000);
        assertNotNull(text(follow, "点评《海边》"));
        assertNotNull(text(follow, "配音·告别"));
        assertEquals(null, text(follow, "点评《城市》"));
    }

    @Test
    public void actingPairOpensTheTappedWorkAndAShortVideoPlaysInItsCard() throws Exception {
        VideoTabFragment tabs = openHomeTab();
        final View discover = child(tabs, DiscoverFragment.class).getView();
        idleUntil(() -> text(discover, "配音·告别") != null && view(discover, BannerView.class) != null, 10000);
        // The two actings share a single pair card.
        RecActingCardView pair = parent(text(discover, "配音·告别"), RecActingCardView.class);
        assertNotNull(text(pair, "配音·相遇"));

        ((View) text(pair, "配音·告别").getParent()).performClick();
        // Each tapped half starts the player and sets PlayManager's model to that work; the first
        // intent is consumed here, so the later one is the second tap's.
        Intent next = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(ActingPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("配音·告别", PlayManager.getInstance().getModel().name);
        ((View) text(pair, "配音·相遇").getParent()).performClick();
        assertEquals("配音·相遇", PlayManager.getInstance().getModel().name);
        // The pair passes 1, where the acting grid passes 0.
        assertEquals(1, shadowOf(tabs.getActivity()).getNextStartedActivity().getIntExtra("play_come_from", -1));

        // Scrolling to the last position makes the short-video card be bound, so that its title
        // can be found.
        RecyclerView list = view(discover, RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleUntil(() -> text(discover, "短片·日落") != null, 5000);
        parent(text(discover, "短片·日落"), RecShortVideoCardView.class).findViewById(R.id.layout_top).performClick();
        idleUntil(() -> {
            DanmakuVideoPlayer p = view(parent(text(discover, "短片·日落"), RecShortVideoCardView.class), DanmakuVideoPlayer.class);
            return p != null && p.getCurrentState() == 2;
        }, 10000);
    }

    /** Publishes reviews as the given user through the server's publish endpoint. */
    private void publish(String uid, String... names) throws Exception {
        // Builds one file object per name, all pointing at the sample media: two names a and b
        // give {"files":[{…"a"…},{…"b"…}]}.
        StringBuilder files = new StringBuilder();
        for (String name : names) {
            files.append(files.length() == 0 ? "" : ",").append("{\"fname\":\"").append(name)
                    .append("\",\"type\":0,\"url\":\"").append(server.baseUrl()).append("/media/sample.mp4\"}");
        }
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/v8/users/recommends").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The X-UserId header sets whose works these are; anything other than a 200 reply fails
        // the test.
        post.setRequestProperty("X-UserId", uid);
        post.getOutputStream().write(("{\"files\":[" + files + "]}").getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void followFeedLoadsTheNextPageFromItsCursor() throws Exception {
        String[] works = new String[10];
        for (int i = 0; i < works.length; i++) {
            works[i] = "新作" + i;
        }
        // Publishing ten new works as user 10001 fills exactly one page of the follow list.
        publish("10001", works);
        login("13800000002");
        VideoTabFragment tabs = openHomeTab();
        text(tabs.getView(), "关注").performClick();
        final RecyclerView list = view(child(tabs, FollowFragment.class).getView(), RecyclerView.class);
        idleUntil(() -> list.getAdapter().getItemCount() == 11, 10000); // a full page and its footer

        // This work is published after the first page has loaded, so it is newer than the page's
        // cursor.
        publish("10001", "更新的作品");
        // Scrolling to the tenth item makes the list load its next page.
        list.smoothScrollToPosition(10);
        idleUntil(() -> list.getAdapter().getItemCount() > 11, 10000);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleUntil(() -> text(list, "配音·告别") != null, 5000);
        // The total is 10 new works plus 2 older ones plus the end footer, which makes 13. The
        // work published later is absent because the next page only continues from the cursor.
        assertEquals("the two older works, nothing newer than the cursor, and the end footer",
                13, list.getAdapter().getItemCount());
        assertNotNull(text(list, "没有更多了"));
        assertEquals(null, text(list, "更新的作品"));
    }
}
