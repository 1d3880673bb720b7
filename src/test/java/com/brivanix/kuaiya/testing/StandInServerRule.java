package com.brivanix.kuaiya.testing;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.login.LoginCallback;
import com.brivanix.kuaiya.remote.login.LoginManager;
import com.brivanix.kuaiya.standin.StandInServer;
import com.brivanix.kuaiya.standin.Store;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server with the example data on a free loopback port for each test and
 * points the app's host setting at it. Also waits for answers that arrive on the main looper.
 */
public class StandInServerRule extends ExternalResource {
    private StandInServer server;
    private String previousHost;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0, new File("stubs/server/data/example.json"));
        previousHost = ApiUrls.getHost();
        ApiUrls.setHost("127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        try {
            // Lets requests still under way get their answers before the server goes away.
            idleFor(500);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ApiUrls.setHost(previousHost);
        server.stop();
    }

    public Store store() {
        return server.getStore();
    }

    public String baseUrl() {
        return server.getBaseUrl();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, its clock and the real clock for the given time. */
    public static void idleFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Logs in with phone and password through LoginManager, as LoginActivity does; null on failure. */
    public static LoginUser logIn(String phone, String password) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        LoginManager.getInstance().login(false, 4, phone, password, null, null, new LoginCallback() {
            public void onStatus(String status) {
            }

            public void onFailed(String error) {
                outcome.set("failed");
            }

            public void onComplete() {
                outcome.set("ok");
            }

            public void onVolleyError(VolleyError error) {
                outcome.set("failed");
            }
        });
        idleUntil(() -> outcome.get() != null, 20000);
        return "ok".equals(outcome.get()) ? UserSession.getInstance().loadCurrentUser() : null;
    }
}
