/*
 * Robolectric test that starts ClipEditActivity from a plain host activity with two small clip
 * files, checks the thumbnail and effect lists, and composites until the activity finishes with a
 * result. Only the first clip gets metadata and a frame, and only its path is expected to come
 * back replaced by an "_effect" copy in the same directory.
 */
package com.brivanix.kuaiya.clip.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.ClipEditInfo;
import com.brivanix.kuaiya.testing.StandInServerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipEditActivityTest {

    /** Clip effects: open the clips, see the first one's thumbnails, switch to sounds, composite; the opened clip comes back as its "_effect" file. */
    @Test
    public void compositeExportsOpenedClipAndReturnsPaths() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ClipEditInfo> infos = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File f = new File(host.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file holds its own name's bytes, so the exported copy can be compared byte
                // for byte with "a.mp4".
                out.write(name.getBytes());
            }
            ClipEditInfo info = new ClipEditInfo();
            info.path = f.getPath();
            infos.add(info);
        }
        String first = infos.get(0).path, second = infos.get(1).path;
        // An 8000 ms duration and one 8x8 frame at time 0 give the first clip thumbnails to show.
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addFrame(first, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        ClipEditActivity.start(host, infos, 7);
        // ClipEditActivity.start launches through the host with request code 7, and the test
        // builds the editor from that recorded intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ClipEditActivity edit = Robolectric.buildActivity(ClipEditActivity.class, intent).setup().get();
        // Gives thumbnail loading time to finish before the first thumbnail is checked.
        StandInServerRule.idleFor(200);
        RecyclerView thumbs = (RecyclerView) edit.findViewById(R.id.thumbs);
        assertNotNull(((ImageView) thumbs.getChildAt(0)).getDrawable());

        RecyclerView items = (RecyclerView) edit.findViewById(R.id.items);
        assertEquals(4, items.getAdapter().getItemCount());
        edit.findViewById(R.id.sound_effect).performClick();
        StandInServerRule.idleFor(100);
        // Choosing sound_effect switches the list to 7 items, headed by the "无音效" entry.
        assertEquals(7, items.getAdapter().getItemCount());
        assertEquals("无音效", ((TextView) items.getChildAt(0)).getText().toString());

        edit.findViewById(R.id.composite).performClick();
        // Compositing may run for up to 5000 ms before the activity finishes itself.
        StandInServerRule.idleUntil(edit::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        List<ClipEditInfo> result = (List<ClipEditInfo>) shadowOf(edit).getResultIntent().getSerializableExtra("data");
        assertEquals(new File(host.getFilesDir(), "a_effect.mp4").getPath(), result.get(0).path);
        assertArrayEquals("a.mp4".getBytes(), Files.readAllBytes(new File(result.get(0).path).toPath()));
        assertEquals(second, result.get(1).path);
    }
}
