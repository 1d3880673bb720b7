/*
 * Notifies listeners when external storage is mounted or unmounted and, for image categories, when
 * the MediaStore image table changes. onStart registers a broadcast receiver and, when getUri
 * returns a URI, a content observer, both through the application context. onStop unregisters the
 * receiver and checks getUri again to decide whether to unregister the observer. Both paths end in
 * notifyListeners from the base class.
 */
package com.brivanix.library.file.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.brivanix.library.file.DmFileCategory;

public class MediaCategoryWatcher extends AbstractCategoryWatcher<DmFileCategory> {

    private class MountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyListeners();
        }

    }

    protected IntentFilter filter;
    private MountReceiver receiver;
    private Context context;
    private MediaStoreObserver observer;

    public MediaCategoryWatcher(Context ctx, DmFileCategory target) {
        super(target);
        context = ctx;
        // With no Handler, the platform calls onChange on a binder thread, so listeners may run
        // off the main thread.
        observer = new MediaStoreObserver(null);
        receiver = new MountReceiver();
        filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file URI, so the filter must accept the "file" scheme to
        // match them.
        filter.addDataScheme("file");
    }

    @Override
    protected void onStart() {
        context.getApplicationContext().registerReceiver(receiver, filter);
        Uri uri = getUri();
        if (uri != null) {
            // Passing true also reports changes to individual items under the table URI.
            context.getApplicationContext().getContentResolver()
                    .registerContentObserver(uri, true, observer);
        }
    }

    @Override
    protected void onStop() {
        context.getApplicationContext().unregisterReceiver(receiver);
        if (getUri() != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    private class MediaStoreObserver extends ContentObserver {

        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwarding the older callback means both delivery paths reach notifyListeners.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            notifyListeners();
        }

    }

    protected Uri getUri() {
        if (target== null){
            return null;
        }
        Uri uri = null;
        // Only image categories get a URI; other categories react only to mount events.
        if (target.isImage()) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return uri;
    }
}
