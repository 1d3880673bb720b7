/*
 * Checks how usage events reach the server. ActionLogger actions and EventFlowManager timed events
 * are buffered and posted together to /v3/action on a 30-second cycle, while run logs go straight
 * to /user/runLog/json, depending on the network type and the immediate flag. Both tests read what
 * the server received from the store's logs list through count, last and runLog. The main looper
 * clock is advanced before each test and idled after it, so answers owed to an earlier test
 * neither block this one nor arrive late into the next.
 */
package com.brivanix.kuaiya.eventflow;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivanix.kuaiya.session.ChatSessionManager;

import com.brivanix.kuaiya.testing.StandInServerRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * The job queue posts one job at a time and waits up to 30 s (host clock) for each answer,
     * delivered on the main looper. A post an earlier test left unanswered holds the queue until
     * then; moving the host clock on lets that wait end within 30 s of real time.
     */
    private static final long JOB_WAIT = 40000;

    @Before
    public void endWaitsLeftByEarlierTests() {
        // This runs before each test, so any answer wait a previous test left open has ended
        // before this test's jobs are queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
    }

    /**
     * Counts every logged request whose path matches exactly; each log entry is read as an object
     * with a path string.
     */
    private int count(String path) {
        int n = 0;
        for (JsonElement e : server.store().list("logs")) {
            if (path.equals(e.getAsJsonObject().get("path").getAsString())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Walks the whole list and overwrites on each match, so it returns the latest matching
     * request, or null when there is none.
     */
    private JsonObject last(String path) {
        JsonObject found = null;
        for (JsonElement e : server.store().list("logs")) {
            if (path.equals(e.getAsJsonObject().get("path").getAsString())) {
                found = e.getAsJsonObject();
            }
        }
        return found;
    }

    @After
    public void deliverPendingAnswers() throws Exception {
        // Gives answers still in flight half a second to be delivered before the next test starts.
        StandInServerRule.idleFor(500);
    }

    @Test
    public void bufferedEventsArePostedTogetherOnceAndRunLogsAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Neither call posts at once: after 300 ms of idling, the server still has no /v3/action
        // request.
        ActionLogger.reportUserAction(app, "banner", "7", "click");
        EventFlowManager.recordEventWithDuration(app, "QJ-300-0001", null, 1500, true);
        StandInServerRule.idleFor(300);
        assertEquals(0, count("/v3/action"));

        // The stored flow goes up on the 30-second cycle, in one post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // JOB_WAIT is used instead of 10 s because this post can queue behind an answer wait of up
        // to 30 s.
        StandInServerRule.idleUntil(() -> count("/v3/action") == 1, JOB_WAIT);
        JsonObject body = last("/v3/action").getAsJsonObject("body");
        assertEquals(50000, body.get("productId").getAsInt());
        assertTrue(body.has("dev") && body.has("lan") && body.has("vcode"));
        JsonArray as = body.getAsJsonArray("as");
        // The two events are read from the end of as, in recording order, so entries recorded
        // before them do not shift the checks.
        JsonObject action = as.get(as.size() - 2).getAsJsonObject();
        JsonObject timed = as.get(as.size() - 1).getAsJsonObject();
        // The logged action goes out under code QJ-200-0001, with its name and action packed as a
        // JSON string in m and no t field; the timed event keeps its own code, its 1500 ms in dt,
        // and a t field.
        assertEquals("QJ-200-0001", action.get("a").getAsString());
        JsonObject memo = JsonParser.parseString(action.get("m").getAsString()).getAsJsonObject();
        assertEquals("banner", memo.get("name").getAsString());
        assertEquals("click", memo.get("action").getAsString());
        assertFalse(action.has("t"));
        assertEquals("QJ-300-0001", timed.get("a").getAsString());
        assertEquals(1500, timed.get("dt").getAsLong());
        assertTrue(timed.has("t"));

        // Once posted the flow is cleared: the next cycle sends nothing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        StandInServerRule.idleFor(500);
        // After a second 31 s cycle the count is still 1, which shows the flow was cleared after
        // the first post.
        assertEquals(1, count("/v3/action"));

        // A run log skips the buffer.
        EventFlowManager.recordUserEvent(app, "start", "{\"k\":1}", false);
        // No looper advance is needed, because the run log arrives within the 10 s wait; its memo
        // passes through as the given string, and vcode is sent as the string 1.
        StandInServerRule.idleUntil(() -> count("/user/runLog/json") > 0, 10000);
        JsonObject run = last("/user/runLog/json").getAsJsonObject("body");
        assertEquals("start", run.get("action").getAsString());
        assertEquals("{\"k\":1}", run.get("memo").getAsString());
        assertEquals("1", run.get("vcode").getAsString());
    }

    /**
     * Sets the active network on the connectivity shadow: a negative type installs null network
     * info, and any other value installs a connected NetworkInfo of that ConnectivityManager type.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns the first run-log request whose body action matches, or null; each action name is
     * recorded only once per test, so the first match is the only one.
     */
    private JsonObject runLog(String action) {
        for (JsonElement e : server.store().list("logs")) {
            JsonObject log = e.getAsJsonObject();
            if ("/user/runLog/json".equals(log.get("path").getAsString())
                    && action.equals(log.getAsJsonObject("body").get("action").getAsString())) {
                return log;
            }
        }
        return null;
    }

    @Test
    public void runLogsWaitForTheirNetworkAndCarryTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the user data first makes the early run logs go out with no user, which the
        // userId and uid checks below depend on.
        ChatSessionManager.clearUserData();
        network(ConnectivityManager.TYPE_MOBILE);
        // An immediate run log waits for Wi-Fi; the others go on any network.
        EventFlowManager.recordUserEvent(app, "mobile-now", null, true);
        EventFlowManager.recordUserEvent(app, "mobile", null, false);
        StandInServerRule.idleUntil(() -> runLog("mobile") != null, JOB_WAIT);
        // Once mobile has arrived, mobile-now is still absent, so the immediate log was held back
        // on mobile data; the one that was sent carries no userId in its body and no uid on the
        // request.
        assertNull(runLog("mobile-now"));
        assertFalse(runLog("mobile").getAsJsonObject("body").has("userId"));
        assertFalse(runLog("mobile").has("uid"));

        StandInServerRule.idleFor(300);
        // With no active network, the non-immediate log none is not sent, and it is still absent
        // after the Wi-Fi log arrives.
        network(-1);
        EventFlowManager.recordUserEvent(app, "none", null, false);
        StandInServerRule.idleFor(500);
        network(ConnectivityManager.TYPE_WIFI);
        EventFlowManager.recordUserEvent(app, "wifi-now", null, true);
        StandInServerRule.idleUntil(() -> runLog("wifi-now") != null, 10000);
        assertNull(runLog("none"));

        // After the login, the same call carries 10001 as userId in the body and as uid on the
        // logged request.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        EventFlowManager.recordUserEvent(app, "user", null, false);
        StandInServerRule.idleUntil(() -> runLog("user") != null, 10000);
        assertEquals("10001", runLog("user").getAsJsonObject("body").get("userId").getAsString());
        // The request headers name the user to the server.
        assertEquals("10001", runLog("user").get("uid").getAsString());
    }
}
