/*
 * Checks the local picture browser of ChatMoreActivity against Robolectric's media provider.
 * takePicture inserts an image row, writes a small JPEG at the path the provider gives that row,
 * then fills in bucket id, size and date and sends a change notification. The test opens the
 * browser with type 2 and isLocal false, waits for the header count, picks the only item, and
 * reads the returned FileItem list. It then adds a second picture while the browser stays open and
 * waits for the count to follow.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.ChatMoreActivity;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.view.InfoItemView;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.storage.StorageManager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleFor;
import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The local media browser of ChatMoreActivity lists the camera's pictures and returns the picked ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ResourceListFragmentTest {
    @Rule
    public FeedScreens screens = new FeedScreens();

    /** A picture as the camera leaves it: a file in DCIM/Camera and its media row (bucket id as the provider makes it), announced as the provider announces it. */
    private static String takePicture(String name) throws Exception {
        // Only the relative path, name and MIME type are supplied; the provider decides the file's
        // location.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // Reads the _data column that the provider filled in for the new row; the image file has
        // to be written at that path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        File file = new File(path);
        // FileOutputStream does not create missing directories, so the camera folder is made
        // first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 16x16 bitmap compressed at quality 90 gives a real, decodable image file.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        // These values are known only after the file exists, hence the second update. The bucket
        // id is the hash of the lowercased parent path, and the date is in seconds, so a
        // lastModified of 5500 ms is stored as 5.
        row.put("bucket_id", file.getParent().toLowerCase().hashCode());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, row, null, null);
        // Observers of the media URI are told about the change; the last step of the test relies
        // on this to update an open browser.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        return path;
    }

    @Test
    public void chatPickerListsCameraPicturesAndReturnsThePickedOne() throws Exception {
        // The JVM keeps the storage list of the first test that ran; list this run's storage as a fresh process does.
        StorageManager2.getInstance().unregister();
        // Registering again rebuilds the storage list for this run; the short idle lets
        // registration settle before the picture is added.
        StorageManager2.getInstance().register();
        idleFor(300);
        String path = takePicture("a.jpg");
        final Activity picker = screens.start(ChatMoreActivity.class,
                new Intent().putExtra("type", 2).putExtra("isLocal", false)).get();
        final View root = picker.getWindow().getDecorView();
        // The header counts the one picture taken above.
        idleUntil(() -> text(root, "全部图片( 1 )") != null, 10000);

        // Clicking the only item selects it, and the selection counter reads 1.
        view(root, InfoItemView.class).performClick();
        assertEquals("1", ((TextView) picker.findViewById(R.id.multi_count)).getText().toString());
        // Confirming finishes with RESULT_OK and the picked FileItems under the "items" extra.
        picker.findViewById(R.id.multi_click).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<FileItem> items = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("items");
        assertEquals(1, items.size());
        assertEquals(path, items.get(0).path);

        // A picture taken while the browser is open is listed without reopening it.
        takePicture("b.jpg");
        // The count moves to 2 on the open screen, driven by the change notification alone.
        idleUntil(() -> text(root, "全部图片( 2 )") != null, 10000);
    }
}
