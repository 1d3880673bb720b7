// Stand-in for the sign-in SDK (Facebook, Twitter, Google, Instagram, QQ): no platform can be reached
// here, so a login succeeds at once with this device's own account on the chosen platform (its id is
// the device id), as if the user had accepted; the app then signs in to its server with it.
package com.brivanix.kuaiya.remote.login;

import android.content.Context;

import com.brivanix.library.util.DeviceIdentifier;

public class SnsManager {
    private static SnsManager instance;

    public static synchronized SnsManager getInstance() {
        if (instance == null) {
            instance = new SnsManager();
        }
        return instance;
    }

    public void login(Context context, int platformType, SnsListener listener) {
        UserProfile profile = new UserProfile();
        profile.platformType = platformType;
        profile.userId = DeviceIdentifier.getDeviceId(context, false);
        profile.nickname = "";
        listener.onSuccess(profile);
    }

    public void logout(Context context) {
    }

    public abstract static class SnsListener {
        public abstract void onSuccess(UserProfile profile);

        public void onFailure(int platformCode, int code, String result) {
        }

        public abstract void onCancel(int platformCode);
    }
}
