/*
 * Extends the media watcher so video categories observe the MediaStore video table and every
 * instance also reacts to a custom cache-change broadcast action added to the filter.
 */
package com.brivanix.library.file.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivanix.library.file.DmFileCategory;

public class VideoCategoryWatcher extends MediaCategoryWatcher{
    public VideoCategoryWatcher(Context context, DmFileCategory target) {
        super(context, target);
        filter.addAction("com.brivanix.groupshare.action.cache_file_changed");
    }

    @Override
    protected Uri getUri() {
        Uri uri = null;
        // Non-video targets fall back to the parent's choice.
        if (target.isVideo()) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = super.getUri();
        }
        return uri;
    }
}
