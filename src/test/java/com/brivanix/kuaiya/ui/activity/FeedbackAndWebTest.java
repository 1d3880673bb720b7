/*
 * Tests two screens against the server the rule starts. In the first test, a logged-in user's
 * feedback is checked for length with a toast. The accepted text is sent as a chat message that
 * the server stores with recipient 10086, the text in msg.msg and a deviceInfo field in ext. In
 * the second test, the register screen's policy link starts the web screen. That screen loads the
 * policy page from the server and registers a JavaScript bridge named _myJSface; the bridge's
 * isLogin reports false, and its login starts the login screen for a result.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.activity.RegisterByPhoneActivity;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback goes to the service account as a chat message; the web page with its JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndWebTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void feedbackIsSentToTheServiceAccountWithTheDeviceInfo() throws Exception {
        // Sending feedback needs a logged-in user.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        HCConversationActivity feedback = Robolectric.buildActivity(HCConversationActivity.class).setup().get();
        EditText input = (EditText) feedback.findViewById(R.id.et_fb);
        input.setText("太慢");
        feedback.findViewById(R.id.rl_submit).performClick();
        // The two-character text is refused with the too-short toast, and the single stored
        // message checked below shows it was not sent.
        assertEquals(app.getString(R.string.feed_len_short), ShadowToast.getTextOfLatestToast());

        input.setText("视频加载太慢了");
        feedback.findViewById(R.id.rl_submit).performClick();
        // The success toast appears at once, before the server has the message, so the store is
        // polled next for up to 10 seconds.
        assertEquals(app.getString(R.string.dm_action_operate_success), ShadowToast.getTextOfLatestToast());
        StandInServerRule.idleUntil(() -> server.store().list("messages").size() == 1, 10000);
        JsonObject sent = server.store().list("messages").get(0).getAsJsonObject();
        assertEquals("10086", sent.get("to").getAsString());
        // The body is stored as a JSON string and parsed again to read its fields.
        JsonObject body = JsonParser.parseString(sent.get("body").getAsString()).getAsJsonObject();
        assertEquals("视频加载太慢了", body.getAsJsonObject("msg").get("msg").getAsString());
        assertTrue(body.getAsJsonObject("ext").has("deviceInfo"));
    }

    @Test
    public void thePolicyLinkOpensTheWebPageWhoseBridgeOffersLogin() throws Exception {
        RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
        register.findViewById(R.id.tv_stipulation).performClick();
        Intent open = shadowOf(register).getNextStartedActivity();
        assertEquals(DmMessageWebActivity.class.getName(), open.getComponent().getClassName());

        DmMessageWebActivity web = Robolectric.buildActivity(DmMessageWebActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.easemod_dev_registerphone_protocol),
                ((TextView) web.findViewById(R.id.center_title)).getText().toString());
        WebView page = (WebView) web.findViewById(R.id.webview);
        // The URL ends in a time= value, so only the prefix is compared; the page comes from the
        // rule's server.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.baseUrl() + "/policy.html?time="));

        // The bridge's methods are reached through reflection on whatever object was registered
        // under that name.
        Object bridge = shadowOf(page).getJavascriptInterface("_myJSface");
        // Nobody logs in during this test, so isLogin returns false.
        assertEquals(false, bridge.getClass().getMethod("isLogin").invoke(bridge));
        Method login = bridge.getClass().getMethod("login");
        login.invoke(bridge);
        // login starts the next screen for a result, so the intent is read from the
        // started-for-result queue.
        ShadowActivity.IntentForResult toLogin = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(DmLoginSnsActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(133, toLogin.requestCode);
    }
}
