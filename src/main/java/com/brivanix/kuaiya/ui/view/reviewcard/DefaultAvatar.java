/*
 * Lazily decodes the default avatar drawable from the application context's resources and returns
 * the same Bitmap to every caller. The null check is repeated inside the class lock, so concurrent
 * first calls decode it only once.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivanix.kuaiya.R;
import com.brivanix.library.context.AppContext;

public class DefaultAvatar {
    private static Bitmap defaultAvatar;

    public static Bitmap getDefaultAvatar() {
        if (defaultAvatar == null) {
            synchronized (DefaultAvatar.class) {
                if (defaultAvatar == null) {
                    Resources resources = AppContext.getContext().getResources();
                    defaultAvatar = BitmapFactory.decodeResource(resources, R.drawable.default_avatar);
                }
            }
        }
        return defaultAvatar;
    }
}
