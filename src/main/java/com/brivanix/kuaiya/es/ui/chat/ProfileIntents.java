/*
 * Builds the Intent that opens a user's profile screen from chat, or returns null. The UserProfile
 * overload reduces the profile to its role, using 0 when the profile is null, and hands off to the
 * int-role overload. That overload returns null for an empty id or a failed login check. Otherwise
 * it targets the self-profile activity when the id equals the current chat login name, else the
 * other-profile activity, and passes the id as the "userId" extra.
 */
package com.brivanix.kuaiya.es.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.es.ui.activity.DmSelfProfileActivity;
import com.brivanix.kuaiya.ui.activity.profile.HCOtherProfileActivity;
import com.brivanix.library.user.UserProfile;
import com.easemob.chat.EMChatManager;

public class ProfileIntents {

    public static Intent createProfileIntent(Activity activity, String userId, UserProfile up) {
        return createProfileIntent(activity, userId, up != null ? up.getRole() : 0);
    }

    public static Intent createProfileIntent(Activity activity, String userId, int role) {
        if (TextUtils.isEmpty(userId))
            return null;

        MyApplication app = (MyApplication) activity.getApplication();
        Intent profileIntent = new Intent();
        // The login check gates the whole build, and a false result falls through to return null,
        // so callers must test for null before starting an activity.
        if (ChatMessageManager.getInstance(activity).checkLoginOrPrompt(true)) {
            if (userId.equals(EMChatManager.getInstance().username))
                profileIntent.setClass(activity.getApplicationContext(), DmSelfProfileActivity.class);
            else {
                if (role == 2)
                    profileIntent.setClass(activity.getApplicationContext(), HCOtherProfileActivity.class);
                else
                    profileIntent.setClass(activity.getApplicationContext(), HCOtherProfileActivity.class);
            }

            profileIntent.putExtra("userId", userId);
            return profileIntent;
        }
        return null;
    }
}
