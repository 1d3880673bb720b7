/*
 * Starts screens directly with the intents they expect, each through the FeedScreens rule. Media
 * is registered on the rule's server before each test, and the screen configuration is 1600dp
 * tall. With an album id, the album screen lists only that album's review cards and plays a card's
 * video when its top is tapped; without the id, it shows a toast and finishes. For a logged-in
 * user, the subscribe screen shows the follow feed. The full-screen player plays the URL in its
 * config extra, or shows a toast and finishes when there is none.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.mvkPlayer.video.StandardGSYVideoPlayer;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.view.reviewcard.ReviewCardView;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screens nothing starts, each started with the intent it expects: album, subscribe, full-screen player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class QjDiscoverAlbumActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    @Before
    public void registerMedia() {
        // JUnit runs rules around @Before methods, so this runs after both rules' setup, with the
        // server already up.
        registerSampleMedia(server);
    }

    /**
     * Returns the activity from the controller that the FeedScreens rule builds.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return screens.start(type, intent).get();
    }

    @Test
    public void albumPageListsTheAlbumsVideosAndPlaysOne() throws Exception {
        Activity album = open(QjDiscoverAlbumActivity.class, new Intent().putExtra("albumId", 1L).putExtra("albumName", "本周精选"));
        final View root = album.getWindow().getDecorView();
        // The cards load from the server, so the test waits up to 10 seconds for one to appear.
        idleUntil(() -> text(root, "点评《城市》") != null, 10000);
        assertEquals("本周精选", ((TextView) album.findViewById(R.id.center_title)).getText().toString());
        assertNull("not in the album", text(root, "点评《雪山》"));
        // parent walks up from the card's text to its ReviewCardView, and the tap goes to that
        // card's top area.
        parent(text(root, "点评《海边》"), ReviewCardView.class).findViewById(R.id.layout_top).performClick();
        idleUntil(() -> {
            // The player view is looked up again on each poll, because it may not exist until the
            // tap's work has run; the wait ends at state 2.
            DanmakuVideoPlayer p = view(parent(text(root, "点评《海边》"), ReviewCardView.class), DanmakuVideoPlayer.class);
            return p != null && p.getCurrentState() == 2;
        }, 10000);

        // Without an albumId extra, the screen refuses to open.
        Activity noAlbum = open(QjDiscoverAlbumActivity.class, new Intent().putExtra("albumName", "本周精选"));
        assertEquals("专辑不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(noAlbum.isFinishing());
    }

    @Test
    public void subscribePageShowsTheFollowFeed() throws Exception {
        login("13800000002");
        Activity subscribe = open(SubscribeActivity.class, new Intent());
        final View root = subscribe.getWindow().getDecorView();
        idleUntil(() -> text(root, "配音·告别") != null, 10000);
        assertEquals("订阅", ((TextView) subscribe.findViewById(R.id.center_title)).getText().toString());
        // A card from the album feed must not appear in the follow feed.
        assertEquals(null, text(root, "点评《城市》"));
    }

    @Test
    public void fullScreenPlayerPlaysTheUrlOfItsConfig() throws Exception {
        final Activity player = open(DmVideoPlayer.class, new Intent().putExtra("config",
                new DmVideoPlayer.Config("海边", server.baseUrl() + "/media/sample.mp4")));
        // Waits for the same player state 2 as the album card's player above.
        idleUntil(() -> ((StandardGSYVideoPlayer) player.findViewById(R.id.video_full_id)).getCurrentState() == 2, 10000);
        assertEquals("海边", ((TextView) player.findViewById(R.id.video_full_id).findViewById(R.id.title)).getText().toString());

        Activity noUrl = open(DmVideoPlayer.class, new Intent());
        assertEquals("没有播放地址", ShadowToast.getTextOfLatestToast());
        assertTrue(noUrl.isFinishing());
    }
}
