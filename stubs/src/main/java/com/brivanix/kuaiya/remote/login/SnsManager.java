// Stand-in for the sign-in SDK (Facebook, Twitter, Google, Instagram, QQ): no platform can be reached
// here, so every login reports a failure to its listener.
package com.brivanix.kuaiya.remote.login;

import android.content.Context;

public class SnsManager {
    private static SnsManager instance;

    public static synchronized SnsManager getInstance() {
        if (instance == null) {
            instance = new SnsManager();
        }
        return instance;
    }

    public void login(Context context, int platformType, SnsListener listener) {
        listener.onFailure(platformType, -1, "sign-in platform " + platformType + " not available");
    }

    public void logout(Context context) {
    }

    public abstract static class SnsListener {
        public abstract void onSuccess(UserProfile profile);

        public void onFailure(int platformCode, int code, String result) {
        }

        public abstract void onCancel2(int platformCode);
    }
}
