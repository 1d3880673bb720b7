package com.brivanix.kuaiya.ui.activity.profile;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.remote.login.LoginCallback;
import com.brivanix.kuaiya.remote.login.LoginManager;
import com.brivanix.kuaiya.testing.StandInServerRule;

import java.util.concurrent.atomic.AtomicReference;

/** Logs in the way the login screen does: LoginManager with phone and password (type 4). */
public class ProfileTestSupport {

    public static void logIn(String phone) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<>();
        LoginManager.getInstance().login(false, 4, phone, "123456", null, null, new LoginCallback() {
            @Override
            public void onStatus(String status) {
            }

            @Override
            public void onFailed(String error) {
                outcome.set("failed: " + error);
            }

            @Override
            public void onComplete() {
                outcome.set("ok");
            }

            @Override
            public void onVolleyError(VolleyError error) {
                outcome.set("failed: " + error);
            }
        });
        StandInServerRule.idleUntil(() -> outcome.get() != null, 15000);
        if (!"ok".equals(outcome.get())) {
            throw new AssertionError("login " + outcome.get());
        }
    }
}
