/*
 * Runs the review recording flow end to end: search a material, pick it from the results, crop,
 * record a take, publish, then look in the server store for the work and its uploaded files. Each
 * step gets the activity the previous one started through next, which builds it from the captured
 * intent. published() joins the two halves by finding user 10001's video whose gif points under
 * /files/. A second test goes through the material picker's category tab, previews an item and
 * checks the extras the crop screen receives.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.CropActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.PublishActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.RecordActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.google.gson.JsonElement;
import com.brivanix.library.network.AppSettings;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitStarted;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.find;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReviewRecordActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        logInOnWifi();
    }

    /** Search a material, crop it, record a take over it, publish: the server holds the work with GIF, cover and video. */
    @Test
    public void recordedReviewIsPublishedWithGifCoverAndVideo() throws Exception {
        ReviewRecordActivity shell = Robolectric.buildActivity(ReviewRecordActivity.class).setup().get();
        // The shell's search zone opens the search screen; the IME search action on its text field
        // then opens the results.
        shell.findViewById(R.id.search_zone).performClick();
        ReviewMaterialSearchActivity search = next(shell, ReviewMaterialSearchActivity.class);
        EditText input = search.findViewById(R.id.et_search);
        input.setText("海边");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        ReviewSearchResultActivity results = next(search, ReviewSearchResultActivity.class);
        // Clicks the record button inside the row titled 海边, not the row itself.
        awaitItem(results, "海边", R.id.record_btn).performClick();

        // A clip under five minutes is cropped at once and the recording screen opens.
        CropActivity crop = next(results, CropActivity.class);
        RecordActivity record = next(crop, RecordActivity.class);
        // Gives the recording screen 500 ms of idling before the first tap.
        StandInServerRule.idleFor(500);
        record.findViewById(R.id.record).performClick();
        // ll_record shows once recording runs; about 2.5 s of idling then makes a take that is
        // kept, and the second tap stops it.
        StandInServerRule.idleUntil(() -> record.findViewById(R.id.ll_record).getVisibility() == View.VISIBLE, 10000);
        StandInServerRule.idleFor(2500);
        record.findViewById(R.id.record).performClick();
        // complete_ok is looked up early but clicked only after layout_delete becomes visible,
        // within 20 s.
        View done = record.findViewById(R.id.complete_ok);
        StandInServerRule.idleUntil(() -> record.findViewById(R.id.layout_delete).getVisibility() == View.VISIBLE, 20000);
        done.performClick();

        PublishActivity publish = next(record, PublishActivity.class);
        ((TextView) publish.findViewById(R.id.et_desc)).setText("海边的复盘");
        // Publishing waits until a cover image has been set on cover0, up to 20 s.
        StandInServerRule.idleUntil(() -> publish.findViewById(R.id.cover0).getBackground() != null, 20000);
        publish.findViewById(R.id.tv_publish).performClick();
        // MainActivity is started before the work shows in the store, so the store is polled
        // afterwards for up to 30 s.
        assertEquals(MainActivity.class.getName(), awaitStarted(publish, 20000).getComponent().getClassName());

        StandInServerRule.idleUntil(() -> published() != null, 30000);
        JsonObject work = published();
        assertEquals("10001", work.get("uid").getAsString());
        assertEquals("海边的复盘", work.get("desc").getAsString());
        // Each of gif, tu and murl must be a URL under the server's /files/ path whose last
        // segment names stored bytes; for base/files/abc the name looked up is abc.
        for (String key : new String[]{"gif", "tu", "murl"}) {
            String url = work.get(key).getAsString();
            assertTrue(key + " " + url, url.startsWith(server.baseUrl() + "/files/"));
            assertNotNull(key, server.store().fileBytes(url.substring(url.lastIndexOf('/') + 1)));
        }
        // Once the server has answered, the project is done and its row goes.
        StandInServerRule.idleUntil(() -> RecordProjectManager.getInstance().getProjects().isEmpty(), 10000);
    }

    /** The material picker's two tabs: a material of the category tab previews in full screen and opens the crop screen. */
    @Test
    public void pickerPreviewsAndCropsACategoryMaterial() throws Exception {
        // play_bt is true before the picker is built and set back to false once playback has been
        // seen.
        AppSettings.getInstance().putString("play_bt", "true");
        DmSelectVideoActivity picker = Robolectric.buildActivity(DmSelectVideoActivity.class).setup().get();
        // Page 1 of the ViewPager is the category tab; the first tab is not used here.
        find(picker.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        awaitItem(picker, "海边", R.id.play_btn).performClick();
        ReviewMaterialPlayActivity preview = next(picker, ReviewMaterialPlayActivity.class);
        // The preview counts as shown once AppContextHolder has a player for it that is playing.
        StandInServerRule.idleUntil(() -> AppContextHolder.getPlayer(preview) != null && AppContextHolder.getPlayer(preview).isPlaying(), 5000);
        AppSettings.getInstance().putString("play_bt", "false");

        awaitItem(picker, "海边", R.id.record_btn).performClick();
        // The intent is only inspected, not built: it must carry the material name and the
        // server's media URL as filePath.
        Intent crop = awaitStarted(picker, 5000);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("海边", crop.getStringExtra("fname"));
        assertEquals(server.baseUrl() + "/media/sample.mp4", crop.getStringExtra("filePath"));
    }

    /**
     * First video in the store with uid 10001 and a gif URL containing /files/, or null while
     * there is none.
     */
    private JsonObject published() {
        for (JsonElement e : server.store().list("videos")) {
            if ("10001".equals(e.getAsJsonObject().get("uid").getAsString()) && e.getAsJsonObject().has("gif")
                    && e.getAsJsonObject().get("gif").getAsString().contains("/files/")) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
