/*
 * Drives the request layer against the server run by StandInServerRule and checks four things. A
 * profile post without a session is refused with 401 and leaves the stored nickname alone. After
 * logging in, the headers name user 10001, and the same post changes both the server's user row
 * and the echoed body. A recommend-users GET returns a JSON object for a known id and a 404 error
 * for an unknown one. Each call delivers its response or VolleyError into the shared answer
 * reference, which is cleared before the call and polled until it is non-null.
 */
package com.brivanix.kuaiya.remote.api;

import android.app.Application;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Holds whichever arrives first, the success body or the VolleyError; null means still
     * waiting, so every request must clear it before starting or the wait would end at once on the
     * previous answer.
     */
    private final AtomicReference<Object> answer = new AtomicReference<Object>();

    private void awaitAnswer() throws Exception {
        StandInServerRule.idleUntil(() -> answer.get() != null, 10000);
    }

    private String nick(String uid) {
        // Scans the server's users collection for the row whose uid matches and returns its nick,
        // or null when no row matches.
        for (JsonElement u : server.store().list("users")) {
            if (uid.equals(u.getAsJsonObject().get("uid").getAsString())) {
                return u.getAsJsonObject().get("nick").getAsString();
            }
        }
        return null;
    }

    private void putProfile(String nick) throws Exception {
        answer.set(null);
        UserApi.postProfile(RuntimeEnvironment.getApplication(), new JSONObject().put("nick", nick),
                response -> answer.set(response), error -> answer.set(error));
        awaitAnswer();
    }

    @Test
    public void headersNameTheUserAndBodiesCarryTheChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the user data first means the post goes out without a logged-in user, which the
        // server answers with status 401 and without touching the user row.
        ChatSessionManager.clearUserData();
        putProfile("新名");
        assertEquals(401, ((VolleyError) answer.get()).networkResponse.statusCode);
        assertEquals("小影", nick("10001"));

        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // Once logIn succeeds, the request headers carry the user id, so the repeated post is
        // accepted and applied to that user's row.
        assertEquals("10001", NetworkHelper.getRequestHeaders(app).get("X-UserId"));
        putProfile("新名");
        assertEquals("新名", nick("10001"));
        assertEquals("新名", new JSONObject((String) answer.get()).getString("nick"));

        // A GET with headers gets its JSON answer; a missing work is an error with its status.
        answer.set(null);
        UserApi.getRecommendUsers("2", response -> answer.set(response), error -> answer.set(error));
        awaitAnswer();
        assertEquals("10004", ((JSONObject) answer.get()).getString("uid"));
        answer.set(null);
        // An id the server does not hold yields the error branch, whose networkResponse carries
        // status 404.
        UserApi.getRecommendUsers("999", response -> answer.set(response), error -> answer.set(error));
        awaitAnswer();
        assertEquals(404, ((VolleyError) answer.get()).networkResponse.statusCode);
    }
}
