/*
 * A lazily created singleton wrapping DownloadManager. enqueueDownload queues a URL into the
 * download folder and returns its id. getDownloadInfo reads that id's row into a DownloadInfo
 * snapshot. registerObserver watches the same row in the downloads provider, so a caller can
 * re-read progress when it changes. remove cancels downloads by id.
 */
package com.brivanix.library.download;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.path.PathManager;

import java.io.File;

/**
 * Downloads through the system DownloadManager into the app's download folder.
 */
public class DownloadHelper {

    /** A snapshot of one download; status 8 is done, -1 failed or unknown. */
    public static class DownloadInfo {
        public long id;
        public long totalBytes;
        /**
         * Both byte counts stay 0 when the row or column is missing; DownloadManager reports the
         * total as -1 while the size is not yet known.
         */
        public long bytesSoFar;
        public int status;
        /**
         * A plain file path when the provider gives a file: URI, otherwise the URI text as given;
         * null when the row or column is missing.
         */
        public String localUri;
    }

    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    private static DownloadHelper instance;
    private final Context context;
    private final DownloadManager manager;

    /**
     * Built on the first call from AppContext's context, so AppContext.init must run before it.
     */
    public static synchronized DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper(AppContext.getContext());
        }
        return instance;
    }

    private DownloadHelper(Context context) {
        this.context = context;
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Queues url to be saved as name; over mobile data only when allowMobile. */
    public long enqueueDownload(String url, String name, boolean allowMobile) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        // The file is named name under PathManager's download directory, and the same name is used
        // as the download's title.
        request.setDestinationUri(Uri.fromFile(new File(PathManager.getInstance().getDownloadDir(), name)));
        if (!allowMobile) {
            // Restricting to Wi-Fi keeps the download waiting while only mobile data is available;
            // otherwise any network may be used.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        return manager.enqueue(request);
    }

    public void remove(long[] ids) {
        manager.remove(ids);
    }

    public DownloadInfo getDownloadInfo(long id) {
        DownloadInfo info = new DownloadInfo();
        info.id = id;
        // -1 stays when the query finds no row or throws, so a removed download reads the same as
        // a failed one.
        info.status = -1;
        Cursor c = null;
        try {
            c = manager.query(new DownloadManager.Query().setFilterById(id));
            if (c != null && c.moveToFirst()) {
                int status = (int) getLong(c, DownloadManager.COLUMN_STATUS);
                // STATUS_FAILED is folded into -1; pending, running, paused and successful keep
                // DownloadManager's own codes.
                info.status = status == DownloadManager.STATUS_FAILED ? -1 : status;
                info.totalBytes = getLong(c, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                info.bytesSoFar = getLong(c, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int i = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String local = i < 0 ? null : c.getString(i);
                info.localUri = local != null && local.startsWith("file:") ? Uri.parse(local).getPath() : local;
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    private static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column reads as 0 instead of throwing.
        return i < 0 ? 0 : c.getLong(i);
    }

    public void registerObserver(long id, ContentObserver observer) {
        // notifyForDescendants is true, so changes under this download's URI are reported too.
        context.getContentResolver().registerContentObserver(ContentUris.withAppendedId(DOWNLOADS_URI, id), true,
                observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
