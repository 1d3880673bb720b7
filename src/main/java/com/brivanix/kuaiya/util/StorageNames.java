package com.brivanix.kuaiya.util;

import android.content.Context;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.library.storage.StorageVolume;

/**
 * The name shown for a storage volume: internal storage, SD card or USB drive.
 */
public class StorageNames {

    public static String getDisplayName(Context context, StorageVolume volume) {
        if (volume.primary) {
            return context.getString(R.string.storage_name_internal);
        }
        if (volume.usb) {
            return context.getString(R.string.storage_name_usb);
        }
        if (volume.removable || TextUtils.isEmpty(volume.label)) {
            return context.getString(R.string.storage_name_sdcard);
        }
        return volume.label;
    }
}
