/*
 * Checks the picture viewer when it is opened on a single camera photo. It confirms the photo is
 * the only page, that the checkbox and its parent row both toggle the pick, and that send
 * broadcasts the picked items before the screen finishes.
 */
package com.brivanix.kuaiya.ui.activity.gallery;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.adpt.DmCategory;
import com.brivanix.library.file.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The picture viewer opened on a camera photo, picking it and sending the pick back. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPhotoIsShownPickedAndSentBack() throws Exception {
        File file = ChatTesting.cameraPhoto();
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals, yet it still needs to hand back the intent it receives.
        final Intent[] result = new Intent[1];
        // The receiver is registered before the gallery starts, so the send broadcast cannot be
        // missed. Its action must match the one the gallery sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter("com.brivanix.kuaiya.gallery.infos"));

        // as the photo list opens it (ResourceListFragment.openGallery)
        Bundle selected = new Bundle();
        // An empty selection list, so nothing is picked when the viewer opens and the count starts
        // from zero.
        selected.putSerializable("infos", new ArrayList<FileItem>());
        // The data URI points at the photo file, and that file is what the viewer pages over.
        Intent open = new Intent(app, GalleryActivity.class).putExtra("multiMode", true).putExtra("fromMain", true)
                .putExtra("fromZapya", true).putExtra("remote", true)
                .putExtra("category", (Parcelable) new DmCategory(4, 1, R.string.dm_tab_title_camera))
                .putExtra("selectInfos", selected).setData(Uri.fromFile(file));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        // There is only one page because the opened file is the only photo.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewer)).getAdapter().getCount());

        // the box itself picks and unpicks, as its row does
        gallery.findViewById(R.id.checkbox).performClick();
        // One pick raises the count to "1".
        assertEquals("1", ((TextView) gallery.findViewById(R.id.multi_count)).getText().toString());
        // The second click on the box unpicks the photo, and the click on cb_parent picks it
        // again, so the count goes 1, 0, 1.
        gallery.findViewById(R.id.checkbox).performClick();
        gallery.findViewById(R.id.cb_parent).performClick();
        assertEquals("1", ((TextView) gallery.findViewById(R.id.multi_count)).getText().toString());
        gallery.findViewById(R.id.send).performClick();
        // LocalBroadcastManager delivers through the main looper, so the 100 ms idle is what lets
        // the receiver run.
        StandInServerRule.idleFor(100);
        assertTrue(result[0].getBooleanExtra("send", false));
        // The pick comes back as a serialized map keyed by FileItem; its only key's path must be
        // the opened file.
        Map<FileItem, ?> picked = (Map<FileItem, ?>) result[0].getBundleExtra("infos").getSerializable("infos");
        assertEquals(file.getPath(), picked.keySet().iterator().next().path);
        // Sending also finishes the viewer.
        assertTrue(gallery.isFinishing());
    }
}
