/*
 * Chooses the bitmap to display as the user's avatar, and decodes a drawable resource whenever the
 * session has no avatar bitmap.
 */
package com.brivanix.kuaiya.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.LocaleUtil;

public class AvatarHelper {

	/**
	 * Logged-out users get the white default when LocaleUtil.isNotSimplifiedChinese() is false.
	 * Everyone else gets the session avatar, else the saved built-in avatar, else default_avatar.
	 */
	public static Bitmap getAvatarBitmap() {
		UserSession session = UserSession.getInstance();
		Bitmap avatar;
		// Both conditions must hold to get the white default, so a logged-in user never reaches
		// this branch.
		if (session.isNotLoggedIn() && !LocaleUtil.isNotSimplifiedChinese()) {
			avatar = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
					R.drawable.default_avatar_white);
		} else {
			avatar = session.getAvatar2();
			String resName = session.getAvatarResName();
			if (avatar == null) {
				// Stays 0 when no resource name is stored, and getIdentifier also returns 0 for an
				// unknown name, so both cases decode default_avatar.
				int resId = 0;
				if (!TextUtils.isEmpty(resName)) {
					resId = AppContext.getContext().getResources().getIdentifier(resName, "drawable", //$NON-NLS-1$
							AppContext.getContext().getPackageName());
				}
				avatar = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
						resId != 0 ? resId : R.drawable.default_avatar);
			}
		}

		return avatar;
	}
}
