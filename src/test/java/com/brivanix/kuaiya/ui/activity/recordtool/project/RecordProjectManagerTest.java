/*
 * Drives RecordProjectManager end to end under Robolectric against the server rule. Each test
 * builds a project on disk with project(), hands it to the manager through addProject, and then
 * polls with idleUntil until the manager's draft list or the server's "videos" store shows the
 * outcome. draft() and published() are the two probes: the first scans getDraftProjects by rowId,
 * and the second looks for a stored video of uid 10001 whose gif field points under /files/. The
 * tests end by waiting until their project has left the manager's lists.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.CropActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitStarted;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.find;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.onWifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordProjectManagerTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Obtained once per test instance through getInstance; the tests observe results only through
     * its getProjects and getDraftProjects lists.
     */
    private final RecordProjectManager manager = RecordProjectManager.getInstance();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the network state that onWifi sets.
        onWifi();
    }

    /** Uploads that the server then refuses leave a draft (5) that the list retries: submitted (1), the row goes. */
    @Test
    public void refusedProjectIsRetriedFromTheReviewList() throws Exception {
        // The session is cleared so that the first upload runs without a login; the test logs in
        // only later, before retrying from the draft list.
        ChatSessionManager.getInstance().clearSession();
        RecordProject project = project("被拒的复盘", true);
        // file() writes these eight bytes into the project directory and returns the path, which
        // becomes the video to upload.
        project.videoPath = file(project.path, "finalMerge.mkv", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        manager.addProject(project, null);
        // Polls for up to 20 s until the manager lists the project among its drafts.
        StandInServerRule.idleUntil(() -> draft(project.rowId) != null, 20000);
        assertEquals(5, draft(project.rowId).status);
        assertNull(published());
        // A snapshot of the server's stored files taken after the refused upload; the loop at the
        // end checks the published fields against this text.
        String uploaded = server.store().list("files").toString();

        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        MyDraftActivity drafts = Robolectric.buildActivity(MyDraftActivity.class).setup().get();
        // Switches the draft screen to page index 1, the page where this project's row is
        // expected.
        find(drafts.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        // awaitItem waits for a row showing this title and returns that row's view with the id
        // textview_error.
        TextView retry = (TextView) awaitItem(drafts, "被拒的复盘", R.id.textview_error);
        assertEquals(drafts.getString(R.string.upload_retry), retry.getText().toString());
        retry.performClick();
        StandInServerRule.idleUntil(() -> published() != null, 20000);
        // After publishing, the project must leave both the drafts and getProjects, which shows
        // that a retried upload is not kept.
        StandInServerRule.idleUntil(() -> draft(project.rowId) == null && !manager.getProjects().contains(project), 5000);
        // The retry submits the files uploaded before instead of uploading them again.
        for (String key : new String[]{"gif", "tu", "murl"}) {
            // The check is a substring test on the JSON text of the snapshot, so a gif, tu or murl
            // value that was uploaded anew after the retry would fail it.
            assertTrue(key, uploaded.contains(published().get(key).getAsString()));
        }
    }

    /** While My reviews is open, a review being published shows on top of it with its title. */
    @Test
    public void publishingReviewShowsInMyReviews() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        MyReviewActivity reviews = Robolectric.buildActivity(MyReviewActivity.class).setup().get();
        // Waits for an existing review to appear first, so the list has loaded before the new
        // project is added.
        awaitItem(reviews, "点评《海边》", View.NO_ID);
        RecordProject project = project("发布中的复盘", true);
        project.videoPath = file(project.path, "finalMerge.mkv", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        manager.addProject(project, null);
        // The project's title shows in the open list while the upload is still running, before the
        // server stores the video.
        awaitItem(reviews, "发布中的复盘", View.NO_ID);
        StandInServerRule.idleUntil(() -> published() != null, 20000);
        // Waits until the manager drops the finished project.
        StandInServerRule.idleUntil(() -> !manager.getProjects().contains(project), 5000);
    }

    /** The takes are joined in order into "combine" (as "ovs" describes them); a missing GIF fails for good (3): recorded again. */
    @Test
    public void takesAreCombinedButAMissingGifFailsForGood() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // Built without a GIF, so gifPath names a file that is never written.
        RecordProject project = project("缺图的复盘", false);
        // The source JSON carries the material's URL, name and rid; the crop intent checked
        // further down reads filePath and fname back from it.
        project.source = "{\"filePath\":\"" + server.baseUrl() + "/media/sample.mp4\",\"fname\":\"海边\",\"rid\":\"s1\"}";
        // Two takes of 3 and 5 bytes, which the segment list and the combined file are checked
        // against.
        file(project.path, "recorded0.mp4", new byte[]{1, 2, 3});
        file(project.path, "recorded1.mp4", new byte[]{4, 5, 6, 7, 8});
        project.addSegment(1500L, "recorded0.mp4");
        project.addSegment(9000L, "recorded1.mp4");
        JsonArray ovs = project.toJsonArray();
        // Worked example: "s" is each take's byte offset and "l" is its length, so the first take
        // spans 0 to 3 and the second starts at 0+3=3 with length 5; "st" holds the times passed
        // to addSegment.
        assertEquals("[{\"s\":0,\"l\":3,\"st\":1500},{\"s\":3,\"l\":5,\"st\":9000}]", ovs.toString());
        manager.addProject(project, null);
        // Waits up to 10 s for the failed upload to leave a draft.
        StandInServerRule.idleUntil(() -> draft(project.rowId) != null, 10000);

        ProjectBase stored = draft(project.rowId);
        assertEquals(3, stored.status);
        // The stored segment keeps its file name as text and its time, in the order of the
        // addSegment calls.
        assertEquals("recorded1.mp4", stored.segments.get(1).text);
        assertEquals(9000L, stored.segments.get(1).timeMs);
        // "combine" is the takes joined in segment order: 3 bytes followed by 5 bytes gives these
        // 8 bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Files.readAllBytes(new File(project.path, "combine").toPath()));

        // Starting the project again does not change status 3, even after 500 ms of idling.
        manager.startProject(project.rowId);
        StandInServerRule.idleFor(500);
        assertEquals(3, draft(project.rowId).status);

        // The draft box offers to record it again: the crop screen opens with the material of the project.
        MyDraftActivity drafts = Robolectric.buildActivity(MyDraftActivity.class).setup().get();
        find(drafts.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        TextView again = (TextView) awaitItem(drafts, "缺图的复盘", R.id.textview_error);
        assertEquals(drafts.getString(R.string.my_draft_re_record), again.getText().toString());
        again.performClick();
        // awaitStarted returns the next activity the draft screen starts, waiting up to 5 s.
        Intent crop = awaitStarted(drafts, 5000);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/media/sample.mp4", crop.getStringExtra("filePath"));
        assertEquals("海边", crop.getStringExtra("fname"));

        // Removal must delete the project's directory as well as its draft row.
        manager.removeProjectById(project.rowId, null);
        StandInServerRule.idleUntil(() -> draft(project.rowId) == null, 5000);
        assertFalse(new File(project.path).exists());
    }

    /** A review project as PublishActivity builds it. */
    private static RecordProject project(String title, boolean withGif) throws Exception {
        RecordProject p = new RecordProject();
        p.title = title;
        p.path = new File(RecordProjectManager.getProjectRootDir(), title).getPath();
        new File(p.path, ".gif").mkdirs();
        p.gifPath = p.path + "/.gif/result.gif";
        if (withGif) {
            file(p.path, ".gif/result.gif", "GIF89a".getBytes("US-ASCII"));
        }
        p.coverPath = file(p.path, "cover0.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        DmRecommendAddBean bean = new DmRecommendAddBean();
        bean.fileName = "海边";
        bean.title = title;
        bean.score = -1;
        bean.data = "{}";
        p.data2 = RecommendRemote.toJson(bean, false).toString();
        return p;
    }

    /**
     * Writes the bytes to dir/name, replacing any earlier content, and returns the file's path;
     * dir must already exist.
     */
    private static String file(String dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getPath();
    }

    /**
     * Linear scan of the manager's drafts by rowId; returns null when the project is not among
     * them, which the idleUntil conditions rely on.
     */
    private ProjectBase draft(int rowId) {
        for (ProjectBase p : manager.getDraftProjects()) {
            if (p.rowId == rowId) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first stored video that has uid 10001 and a gif URL containing "/files/", or
     * null when there is none; the tests poll it to detect that publishing has finished.
     */
    private JsonObject published() {
        for (JsonElement e : server.store().list("videos")) {
            JsonObject v = e.getAsJsonObject();
            if ("10001".equals(v.get("uid").getAsString())
                    && v.get("gif").getAsString().contains("/files/")) {
                return v;
            }
        }
        return null;
    }
}
