/*
 * Tracks progress of downloads and uploads by id and reports each change to a single listener on
 * the main thread. For downloads, acquire creates an entry, registers a ContentObserver with
 * DownloadHelper and queues a read; each observer change reads DownloadInfo on a background
 * executor and posts it to onDownloadUpdate. For uploads, acquireRemote asks UploadManager for the
 * task, and the shared callback feeds replies into onRemoteUpdate. Both update paths copy state
 * into a ProgressEntry and stop watching once its status is -1. release unregisters the observers
 * and clears the uploads for this tag.
 */
package com.brivanix.kuaiya.download.progress;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import com.brivanix.kuaiya.remote.upload.TaskRegistry;
import com.brivanix.kuaiya.remote.upload.TransferTask;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.library.download.DownloadHelper;
import com.brivanix.library.download.DownloadHelper.DownloadInfo;
import com.brivanix.library.thread.ExecutorHolder;

import java.lang.ref.WeakReference;

public class DownloadProgressManager<AttachInfo, UpdateInfo> {
    private Context context;
    private String tag;

    /**
     * Download entries, keyed by the id passed to acquire.
     */
    private LongSparseArray<ProgressEntry> entries;
    /**
     * Upload entries, keyed by the index passed to acquireRemote and kept apart from download ids.
     */
    private LongSparseArray<ProgressEntry> entriesByInt;
    private Handler handler;
    private ProgressListener<UpdateInfo> listener;

    /**
     * Holds at most one observer per download id, kept so that a -1 status or release can
     * unregister it.
     */
    private LongSparseArray<ContentObserver> observers;
    /**
     * downloader and client stay null until the first acquire or acquireRemote; release reads
     * downloader only when observers is non-empty, which needs a prior acquire, and it checks
     * client for null.
     */
    private DownloadHelper downloader;
    private UploadManager client;
    /**
     * One callback instance serves every upload index, which is why onRemoteUpdate receives the id
     * with each update.
     */
    private RemoteProgressCallback callback;

    /**
     * Applies an upload update on the main thread. A null task sets status -1, and any -1 status
     * detaches callback from the client.
     */
    protected void onRemoteUpdate(final long taskId, final TransferTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressEntry entry = entriesByInt.get(taskId);
                if (entry != null) {
                    if (task != null) {
                        entry.path = task.path;
                                entry.status = task.status;
                        entry.percent = task.progress;
                    } else {
                        entry.status = -1;
                    }
                    if (entry.status == -1) {
                        client.removeUploadListener((int) taskId, callback);
                    }
                    if (listener != null) {
                        listener.onDownloadUpdate(entry, entry.getInfo());
                    }
                }
            }
        });
    }

    /**
     * Copies a download's state into its entry on the main thread; an update for an id with no
     * entry is dropped.
     */
    protected void onDownloadUpdate(final DownloadInfo downloadInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressEntry entry = entries.get(downloadInfo.id);
                if (entry != null) {
                    entry.path = downloadInfo.localUri;
                    entry.status = downloadInfo.status;
                    // Percent comes from bytes: 250 of 1000 gives 25.0, while an unknown or zero
                    // total, or negative bytes, gives 0.
                    if (downloadInfo.totalBytes > 0 && downloadInfo.bytesSoFar >= 0) {
                        entry.percent = downloadInfo.bytesSoFar * 100.0 / downloadInfo.totalBytes;
                    } else {
                        entry.percent = 0;
                    }
                    // A -1 status ends watching this id, but the entry itself stays in entries.
                    if (entry.status == -1) {
                        ContentObserver observer = observers.get(downloadInfo.id);
                        if (observer != null) {
                            downloader.unregisterObserver(observer);
                            observers.delete(downloadInfo.id);
                        }
                    }
                    if (listener != null) {
                        listener.onDownloadUpdate(entry, entry.getInfo());
                    }
                }
            }
        });
    }


    /**
     * Reads the download state on the shared executor, off the caller's thread, then hands it to
     * onDownloadUpdate, which posts back to the main thread.
     */
    private void refreshFromDownloader(final long id) {
        ExecutorHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                DownloadInfo downloadInfo = downloader.getDownloadInfo(id);
                onDownloadUpdate(downloadInfo);
            }
        });
    }

    public DownloadProgressManager(Context context, ProgressListener<UpdateInfo> listener, String tag) {
        this.context = context;
        this.tag = tag;
        entries = new LongSparseArray<>();
        entriesByInt = new LongSparseArray<>();
        // Main-looper handler, so entry writes from updates and all listener calls happen on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        observers = new LongSparseArray<>();
    }

    /**
     * A second call for the same id does nothing, so one id never gets two observers.
     */
    private void registerObserver(long id) {
        ContentObserver observer = observers.get(id);
        if (observer == null) {
            observer = new ProgressChangeObserver(id);
            observers.put(id, observer);
            downloader.registerObserver(id, observer);
        }
    }

    /**
     * Returns the entry for a download id, or null for id <= 0 or a negative status. A new entry
     * starts at -1 and only the posted update changes it, so a first call made on the main thread
     * returns null.
     */
    public ProgressEntry acquire(long id, UpdateInfo info, AttachInfo attachInfo) {
        if (id <= 0) {
            return null;
        }
        ProgressEntry entry = entries.get(id);
        // Status 8 returns the stored entry as it is, without replacing its info and without
        // the negative-status check below.
        if (entry != null && entry.status == 8) {
            return entry;
        }
        if (entry == null) {
            ensureDownloader();
            entry = new ProgressEntry(info);
            entry.id = id;
            entry.attachment = attachInfo;
            // The observer and the map entry are in place before the read is queued, so the posted
            // update finds the entry by id.
            registerObserver(id);
            entries.put(id, entry);
            refreshFromDownloader(id);
        } else {
            // Later calls swap in the caller's current info so the listener receives it.
            entry.setInfo(info);
        }
        if (entry.status < 0) {
            // not start yet
            return null;
        }
        return entry;
    }

    /**
     * Entries are kept and only watching stops; a later acquire for a known id reuses its entry
     * without registering a new observer.
     */
    public void release() {
        for (int i = 0; i < observers.size(); i++) {
            downloader.unregisterObserver(observers.valueAt(i));
        }
        observers.clear();
        if (client != null) {
            client.clearUploads(tag);
        }
    }

    private void ensureDownloader() {
        if (downloader == null) {
            downloader = DownloadHelper.getInstance();
        }
    }

    private void ensureClient() {
        if (client == null) {
            client = UploadManager.getInstance(context);
        }
        if (callback == null) {
            callback = new RemoteProgressCallback(tag);
        }
    }

    /**
     * Works like acquire but for uploads. Status 0 returns the stored entry directly. A new
     * entry asks the client, and the reply arrives through onRemoteUpdate.
     */
    public ProgressEntry acquireRemote(long index, UpdateInfo info, AttachInfo attachInfo) {
        if (index <= 0) {
            return null;
        }
        ProgressEntry entry = entriesByInt.get(index);
        if (entry != null && entry.status == 0) {
            return entry;
        }
        if (entry == null) {
            ensureClient();
            entry = new ProgressEntry(info);
            // The upload index is kept in the id field.
            entry.id = index;
            entry.attachment = attachInfo;
            // The reply reaches onRemoteUpdate through handler.post, so when this runs on the main
            // thread the put below completes before the index is looked up.
            client.fetchUpload((int) index, callback);
            entriesByInt.put(index, entry);
        } else {
            entry.setInfo(info);
        }
        if (entry.status < 0) {
            // not start yet
            return null;
        }
        return entry;
    }

    protected ProgressEntry getEntry(long id) {
        return entries.get(id);
    }

    protected ProgressEntry getEntryByIndex(int index) {
        return entriesByInt.get(index);
    }

    /**
     * Progress snapshot of one task, written only by the update paths; status starts at -1, which
     * also ends observation when an update sets it.
     */
    public class ProgressEntry {
        public double percent;
        public int status;
        public String path;
        public long id;
        public AttachInfo attachment;
        /**
         * Weak, so an entry does not keep the caller's info alive; getInfo returns null once it is
         * collected, and the listener then receives null.
         */
        public WeakReference<UpdateInfo> infoRef;

        ProgressEntry(UpdateInfo info) {
            this.status = -1;
            infoRef = new WeakReference<UpdateInfo>(info);
        }

        public void setInfo(UpdateInfo info) {
            infoRef = new WeakReference<UpdateInfo>(info);
        }

        public UpdateInfo getInfo() {
            return infoRef.get();
        }
    }

    private class ProgressChangeObserver extends ContentObserver {
        long taskId;

        ProgressChangeObserver(long id) {
            // No Handler, so onChange runs on the notifying thread; refreshFromDownloader moves
            // the read to the executor in any case.
            super(null);
            taskId = id;
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshFromDownloader(taskId);
        }
    }

    private class RemoteProgressCallback extends TaskRegistry.Listener {

        public RemoteProgressCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onUpdate(long id, TransferTask task) {
            // Whatever thread calls this, onRemoteUpdate posts the work to the main thread.
            onRemoteUpdate(id, task);
        }
    }
}
