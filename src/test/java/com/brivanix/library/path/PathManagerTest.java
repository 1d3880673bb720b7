/*
 * Checks how PathManager picks its root from the dm_default_disk setting. A path that is not
 * mounted falls back to external storage, with HCHome beneath it, and the store and thumb folders
 * plus the no-media file all exist on disk. Once StorageManager2 has listed its volumes, choosing
 * the last one makes that volume the root, with the store under HCHome/download.
 */
package com.brivanix.library.path;

import android.os.Environment;
import android.os.Looper;

import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.StorageManager2;
import com.brivanix.library.storage.StorageVolume;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PathManagerTest {
    /**
     * The setting change takes effect through the main looper, so the looper is drained before any
     * path is read.
     */
    private static void chooseDisk(String path) {
        AppSettings.getInstance().putString("dm_default_disk", path);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the setting back after each test so that a chosen disk does not carry over.
     */
    @After
    public void defaultDisk() {
        chooseDisk("");
    }

    @Test
    public void theChosenDiskIsTheRootWhenMountedElseTheExternalStorage() throws Exception {
        PathManager paths = PathManager.getInstance();
        String external = Environment.getExternalStorageDirectory().getPath();

        chooseDisk("/no/such/disk");
        assertEquals(external, paths.getRootPath());
        assertEquals(external + "/HCHome", paths.getHomeDir());
        assertTrue(new File(paths.getStoreDir()).isDirectory());
        assertTrue(new File(paths.getThumbDir()).isDirectory());
        assertTrue(new File(paths.getNoMediaFile()).isFile());

        // The volume list is read in the background.
        StandInServerRule.idleUntil(() -> !StorageManager2.getInstance().getVolumes().isEmpty(), 5000);
        // The last listed volume is chosen; the path assertions below hold for whichever volume
        // that is.
        List<StorageVolume> volumes = StorageManager2.getInstance().getVolumes();
        StorageVolume last = volumes.get(volumes.size() - 1);
        chooseDisk(last.path);
        assertEquals(last.path, paths.getRootPath());
        assertEquals(last.path + "/HCHome/download", paths.getStoreDir());
    }
}
