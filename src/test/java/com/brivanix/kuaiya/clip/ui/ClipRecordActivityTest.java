/*
 * Robolectric end-to-end test of dubbing, from RecordActingActivity through a material category
 * into ClipRecordActivity. It records a role's parts, saves a draft, and publishes that draft from
 * MyDraftActivity. StandInServerRule answers the requests and keeps uploaded files and posted
 * records in its store, which the test polls to find the published video and to see the draft row
 * disappear.
 */
package com.brivanix.kuaiya.clip.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.recordacting.RecordActingActivity;
import com.brivanix.kuaiya.ui.activity.recordacting.category.MaterialCategoryActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.ugc.TXUGCRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitStarted;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClipRecordActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in and on Wi-Fi.
        logInOnWifi();
    }

    /** Pick a category's clip, dub one role, keep it as a draft, then publish the draft from the draft box. */
    @Test
    public void dubbedClipIsKeptAsDraftThenPublished() throws Exception {
        RecordActingActivity acting = Robolectric.buildActivity(RecordActingActivity.class).setup().get();
        awaitItem(acting, "电影", View.NO_ID).performClick();
        // Clicking "电影" must start MaterialCategoryActivity, whose title shows that same text.
        MaterialCategoryActivity category = next(acting, MaterialCategoryActivity.class);
        assertEquals("电影", ((TextView) category.findViewById(R.id.textview_title)).getText().toString());
        awaitItem(category, "相遇", R.id.textview_left).performClick();

        ClipRecordActivity record = next(category, ClipRecordActivity.class);
        View publish = record.findViewById(R.id.publish);
        // The user records the parts of the chosen role and skips past the others.
        for (int part = 0; part < 3 && publish.getVisibility() != View.VISIBLE; part++) {
            if (record.findViewById(R.id.skip).getVisibility() == View.VISIBLE) {
                record.findViewById(R.id.skip).performClick();
            } else {
                View start = record.findViewById(R.id.start);
                // Holding start from ACTION_DOWN through 1200 ms of idle time to ACTION_UP records
                // about 1.2 s, after which done must be visible.
                start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                StandInServerRule.idleFor(1200);
                start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                assertEquals(View.VISIBLE, record.findViewById(R.id.done).getVisibility());
                record.findViewById(R.id.done).performClick();
                // After done, waits up to 5000 ms until the recorder's parts total zero duration
                // again before the next part.
                StandInServerRule.idleUntil(() -> TXUGCRecord.getInstance(record).getPartsManager().getDuration() == 0, 5000);
            }
        }
        // At most three parts are handled, so the publish button must be showing by then.
        assertEquals(View.VISIBLE, publish.getVisibility());
        ((TextView) record.findViewById(R.id.title)).setText("车站重逢");
        // The draft button's label is checked before use; the title set above becomes the draft's
        // name.
        assertEquals("存草稿", ((TextView) record.findViewById(R.id.draft)).getText().toString());
        record.findViewById(R.id.draft).performClick();

        MyDraftActivity drafts = next(record, MyDraftActivity.class);
        // The draft is found in the draft box by that title and opens ClipPreviewActivity with the
        // same title.
        awaitItem(drafts, "车站重逢", View.NO_ID).performClick();
        ClipPreviewActivity preview = next(drafts, ClipPreviewActivity.class);
        assertEquals("车站重逢", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        preview.findViewById(R.id.publish).performClick();
        // Publishing from the preview must start UserActingActivity within 5000 ms, while
        // uploading goes on afterwards.
        assertEquals(UserActingActivity.class.getName(), awaitStarted(preview, 5000).getComponent().getClassName());

        // Uploads and the posted record may take up to 30 s to reach the store.
        StandInServerRule.idleUntil(() -> published() != null, 30000);
        JsonObject work = published();
        assertEquals("车站重逢", work.get("desc").getAsString());
        for (String key : new String[]{"gif", "murl"}) {
            String url = work.get(key).getAsString();
            assertTrue(key + " " + url, url.startsWith(server.baseUrl() + "/files/"));
            // Each URL must point under the server's /files/ path and name a stored file by its
            // last segment, e.g. baseUrl + "/files/x.gif" is looked up as "x.gif".
            assertNotNull(key, server.store().fileBytes(url.substring(url.lastIndexOf('/') + 1)));
        }
        // Once the server has answered, the draft is done and its row goes.
        StandInServerRule.idleUntil(() -> RecordProjectManager.getInstance().getDraftProjects().stream()
                .noneMatch(p -> "车站重逢".equals(p.title)), 10000);
    }

    /**
     * Returns the first stored video from uid "10001" with tp 1 whose gif URL contains "/files/",
     * or null while none exists yet.
     */
    private JsonObject published() {
        for (JsonElement e : server.store().list("videos")) {
            JsonObject v = e.getAsJsonObject();
            if ("10001".equals(v.get("uid").getAsString()) && v.get("tp").getAsInt() == 1
                    && v.get("gif").getAsString().contains("/files/")) {
                return v;
            }
        }
        return null;
    }
}
