/*
 * Keeps one process-wide record of storage volumes and of which ones must be written through SAF.
 * The constructor detects whether a document-tree picker exists. register() installs a
 * mount/unmount receiver and queues refreshVolumes on a single background worker, which rebuilds
 * both lists and then broadcasts a change intent. Lookups read the lists under the instance lock,
 * and getters hand out copies. Until the first refresh finishes, both lists are empty and every
 * lookup returns null.
 */
package com.brivanix.library.storage;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.library.context.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageManager2 {
    /**
     * Writable volumes, searched by prefix in findVolumeByPrefix; usableVolumes holds the readable
     * ones.
     */
    private List<StorageVolume> volumes = new ArrayList<StorageVolume>();
    private List<StorageVolume> usableVolumes = new ArrayList<StorageVolume>();
    private BroadcastReceiver mountReceiver;
    private boolean initialized;
    private ExecutorService executor;

    static StorageManager2 instance;
    /**
     * Set only in the constructor and read during refreshes.
     */
    boolean safSupported = false;

    /**
     * Built during field initialisation, before the constructor body, so AppContext must already
     * hold a context.
     */
    StorageVolumeManager volumeLister = new StorageVolumeManager(AppContext.getContext());

    public static synchronized StorageManager2 getInstance() {
        if (instance == null) {
            instance = new StorageManager2();
        }
        return instance;
    }

    StorageManager2() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Any activity that can handle the open-document-tree intent counts as SAF support.
            List<ResolveInfo> ris = AppContext.getContext().getPackageManager().
                    queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (ris != null && ris.size() != 0) {
                safSupported = true;
            }
        }
        // With core size 0 and an unbounded queue, tasks run one at a time on a single thread that
        // exits after 60 idle seconds, so refreshes never overlap.
        executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void register() {
        if (!initialized) {
            initialized = true;
            mountReceiver = new MountReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry a file-scheme data URI; without this scheme the filter
            // would not match them.
            filter.addDataScheme("file");
            AppContext.getContext().registerReceiver(mountReceiver, filter);
            // The first scan is asynchronous; listeners learn it finished from the storage-changed
            // broadcast.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    refreshVolumes();
                    notifyStorageChanged();
                }
            });
        }
    }

    public void unregister(){
        if (initialized) {
            initialized = false;
            try {
                // Failures such as an already removed receiver are ignored.
                AppContext.getContext().unregisterReceiver(mountReceiver);
            } catch (Exception exception) {
            }
        }
    }


    public StorageVolume findUsableVolume(String volumeId) {
        for (StorageVolume s : getUsableVolumes()) {
            // Searches the readable list but only accepts entries marked safAccessible.
            if (TextUtils.equals(s.volumeId, volumeId) && s.safAccessible) {
                return s;
            }
        }
        return null;
    }

    public synchronized StorageVolume findVolumeByPrefix(String path) {
        for (StorageVolume s : volumes) {

            // The first prefix match decides. A matching volume without SAF access ends the search
            // with null instead of trying later entries.
            if (path.startsWith(s.path)) {
                return (s.safAccessible ? s : null);
            }
        }
        return null;
    }

    public synchronized StorageVolume findVolumeForFile(File file) {
        // Before Lollipop no volume is reported, so callers fall back to plain file I/O.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        String path = StorageUtils.getCanonicalPathOrAbsolute(file);
        // Paths under /data are never mapped to a volume.
        if (path.startsWith("/data")) {
            return null;
        }
        return findVolumeByPrefix(path);
    }

    private void refreshVolumes() {
        List<StorageVolume> vs = volumeLister.getStorageVolumes();
        // With no lister results, the scanned volumes serve as both the readable and the writable
        // list.
        if (vs.size() == 0) {
            setUsableVolumes(StorageVolumes.listVolumes());
            setVolumes(getUsableVolumes());
        } else {
            List<StorageVolume> readableVolumes = new ArrayList<StorageVolume>();
            List<StorageVolume> writableVolumes = new ArrayList<StorageVolume>();
            for (StorageVolume v : vs) {
                long blockCount = StorageUtils.getBlockCount(v.path);
                // Volumes with zero blocks, a missing root or an unreadable root appear in neither
                // list.
                if (blockCount == 0) {
                    continue;
                }
                File f = new File(v.path);
                if (!f.exists()) {
                    continue;
                }
                if (!f.canRead()) {
                    continue;
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (v.primary) {
                        writableVolumes.add(v);
                    } else {
                        // A non-writable secondary volume can contribute two entries: the app's
                        // external files directory on it, which is directly writable, and, when
                        // SAF exists, the volume itself flagged safAccessible.
                        if (!StorageUtils.checkWritable(v.path)) {
                            StorageVolume vv = findExternalFilesDirVolume(v);
                            if (vv != null) {
                                writableVolumes.add(vv);
                            }
                            if (safSupported) {
                                // The flag is set on the object returned by the lister, and it is
                                // shared with both lists.
                                v.safAccessible = true;
                                writableVolumes.add(v);
                            }
                        } else {
                            writableVolumes.add(v);
                        }
                    }
                    readableVolumes.add(v);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if (v.primary) {
                        writableVolumes.add(v);
                    } else {
                        if (!StorageUtils.checkWritable(v.path)) {
                            StorageVolume vv = findExternalFilesDirVolume(v);
                            if (vv != null) {
                                writableVolumes.add(vv);
                            }
                        } else {
                            writableVolumes.add(v);
                        }
                    }
                    readableVolumes.add(v);
                } else {
                    // Before KitKat, only directly writable volumes are listed, and they go into
                    // both lists.
                    if (f.canWrite()) {
                        writableVolumes.add(v);
                        readableVolumes.add(v);
                    }
                }

            }
            // Order matters for prefix lookup. The app-dir entry, such as
            // "/storage/ABCD/Android/data/pkg/files", precedes "/storage/ABCD", so paths under it
            // return null and use plain I/O. Other paths on the volume match the SAF entry.
            setVolumes(writableVolumes);
            setUsableVolumes(readableVolumes);
        }
    }


    public synchronized List<StorageVolume> getUsableVolumes() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<StorageVolume>(usableVolumes);
    }
    private synchronized void setUsableVolumes(List<StorageVolume> usableVolumes) {
        this.usableVolumes = usableVolumes;
    }
    public synchronized List<StorageVolume> getVolumes() {
        return new ArrayList<StorageVolume>(volumes);
    }

    private synchronized void setVolumes(List<StorageVolume> volumes) {
        this.volumes = volumes;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private StorageVolume findExternalFilesDirVolume(StorageVolume v) {
        String p = null;
        try {
            // Entries can be null for unavailable storage. When several entries match, the last
            // one wins, and a missing directory is created.
            File[] files = AppContext.getContext().getExternalFilesDirs(null);
            for (File f : files) {
                if (f != null && f.getPath().startsWith(v.path)) {
                    p = f.getPath();
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception e) {
        }
        if (p == null) {
            return null;
        }
        // The copy has no volumeId and leaves safAccessible false, so lookups never route it
        // through SAF.
        StorageVolume vv = new StorageVolume();
        vv.label = v.label;
        vv.usb = v.usb;
        vv.primary = v.primary;
        vv.removable = v.removable;
        vv.path = p;
        return vv;
    }

    private void notifyStorageChanged() {
        Intent intent = new Intent("com.brivanix.kuaiya.storage_changed");
        AppContext.getContext().sendBroadcast(intent);
    }

    private class MountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored; refreshes are queued on the same single worker.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                    Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        refreshVolumes();
                        notifyStorageChanged();
                    }
                });
            }
        }
    }
}
