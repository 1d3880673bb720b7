/*
 * Walks the login screens against the StandInServerRule server with a fresh session per test:
 * phone login from the chooser, registration and password reset using the SMS code read from the
 * server's "sms" store, local and server error toasts, binding a phone to a logged-in account, and
 * sign-in from a chooser grid button. Each flow types into fields and clicks, then polls until the
 * screen finishes. Results are checked as the next started activity, the stored user record,
 * UserSession's current user and EMChatManager's login state. Screens started for a result are
 * built by hand, and their result is delivered back to the caller.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.DeviceIdentifier;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login chooser, phone login, registration and password reset with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Casts the view to EditText, so an id of another view type throws.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Robolectric records shown toasts; this reads the newest one's text, or null when none was
     * shown.
     */
    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Finds a record in the store's "users" collection by one field, such as phone, uid or sns;
     * null when none matches.
     */
    private JsonObject user(String key, String value) {
        return ChatTesting.find(server.store(), "users", key, value);
    }

    /**
     * Stays null until the server has stored an SMS to that phone, which is why the tests poll on
     * it before typing the code.
     */
    private String smsCode(String phone) {
        JsonObject sms = ChatTesting.find(server.store(), "sms", "to", phone);
        return sms == null ? null : sms.get("code").getAsString();
    }

    /**
     * Each call takes one intent off the activity's started list and gives its class name, or null
     * when nothing more was started.
     */
    private static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void phoneLoginFromTheChooserOpensTheMainScreenAndSignsInToChat() throws Exception {
        ActivityController<DmLoginSnsActivity> chooser = Robolectric.buildActivity(DmLoginSnsActivity.class,
                new Intent(app, DmLoginSnsActivity.class).putExtra("login", true).putExtra("targetLoginType", 4)).setup();
        // With these extras the chooser starts LoginActivity for a result straight after setup.
        ShadowActivity.IntentForResult forLogin = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        type(login, R.id.username, "13800000001");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login runs asynchronously; the screen finishing is the signal that it completed.
        StandInServerRule.idleUntil(login::isFinishing, 20000);

        assertEquals(MainActivity.class.getName(), nextStarted(login));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("10001", UserSession.getInstance().loadCurrentUser().userId);
        assertTrue(EMChatManager.getInstance().isLoggedIn());
        // The server must also have issued a chat token for uid 10001, as the first entry of
        // imTokens.
        assertEquals("10001", server.store().list("imTokens").get(0).getAsJsonObject().get("uid").getAsString());

        // Feeding RESULT_OK back makes the chooser finish with RESULT_OK as well.
        shadowOf(chooser.get()).receiveResult(forLogin.intent, Activity.RESULT_OK, null);
        assertTrue(chooser.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
    }

    @Test
    public void registerWithTheSmsCodeThenResetThePassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        final RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.et_phone_number, "13900000002");
        // Requesting a code makes the server store an SMS for that number; its code is then read
        // back and typed.
        register.findViewById(R.id.btn_get_captcha).performClick();
        StandInServerRule.idleUntil(() -> smsCode("13900000002") != null, 10000);
        type(register, R.id.et_captcha_phone, smsCode("13900000002"));
        type(register, R.id.et_pass, "654321");
        register.findViewById(R.id.btn_register).performClick();
        StandInServerRule.idleUntil(register::isFinishing, 20000);

        assertEquals(MainActivity.class.getName(), nextStarted(register));
        JsonObject created = user("phone", "13900000002");
        assertNotNull(created);
        assertEquals("654321", created.get("pwd").getAsString());
        assertEquals(created.get("uid").getAsString(), UserSession.getInstance().loadCurrentUser().userId);

        // forgot password, after a logout: the same screen in reset mode, for a known phone
        ChatTesting.logOut();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forget-password opens the same RegisterByPhoneActivity for a result; for a known phone
        // it changes that account's password, and the session stays on 10001.
        login.findViewById(R.id.tv_forget_pass).performClick();
        ShadowActivity.IntentForResult forReset = shadowOf(login).getNextStartedActivityForResult();
        final RegisterByPhoneActivity reset = Robolectric.buildActivity(RegisterByPhoneActivity.class, forReset.intent)
                .setup().get();
        type(reset, R.id.et_phone_number, "13800000001");
        reset.findViewById(R.id.btn_get_captcha).performClick();
        StandInServerRule.idleUntil(() -> smsCode("13800000001") != null, 10000);
        type(reset, R.id.et_captcha_phone, smsCode("13800000001"));
        type(reset, R.id.et_pass, "abcdef");
        reset.findViewById(R.id.btn_register).performClick();
        StandInServerRule.idleUntil(reset::isFinishing, 20000);

        assertEquals("abcdef", user("uid", "10001").get("pwd").getAsString());
        assertEquals("10001", UserSession.getInstance().loadCurrentUser().userId);
        // The reset screen's result makes the login screen finish.
        shadowOf(login).receiveResult(forReset.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginAndRegisterErrorsAreToldToTheUser() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "12345");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // The bad phone format and the short password are asserted straight after the click with
        // no polling, so both are rejected without waiting on the server.
        assertEquals(app.getString(R.string.register_phone_error), latestToast());

        type(login, R.id.username, "13800000001");
        type(login, R.id.password, "123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.regist_byphone_pwd_short), latestToast());

        // A valid phone with a wrong password goes to the server; the failure toast is polled and
        // chat must stay logged out.
        type(login, R.id.password, "wrong-pass");
        login.findViewById(R.id.btn_login).performClick();
        StandInServerRule.idleUntil(() -> app.getString(R.string.user_verification_failed).equals(latestToast()), 20000);
        assertFalse(EMChatManager.getInstance().isLoggedIn());

        RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
        type(register, R.id.et_phone_number, "23800000001");
        register.findViewById(R.id.btn_get_captcha).performClick();
        // This malformed number is rejected locally at once, while the already registered number
        // gets the server's "phone exists" toast after polling.
        assertEquals(app.getString(R.string.register_phone_error), latestToast());
        type(register, R.id.et_phone_number, "13800000001");
        register.findViewById(R.id.btn_get_captcha).performClick();
        StandInServerRule.idleUntil(() -> app.getString(R.string.toast_register_error_phone_exist).equals(latestToast()), 10000);

        type(register, R.id.et_phone_number, "13900000003");
        // A code typed without requesting one for this number is refused: the screen stays open,
        // no user exists for the phone and the sms store is empty, which also shows that neither
        // earlier code request produced an SMS.
        type(register, R.id.et_captcha_phone, "000000");
        type(register, R.id.et_pass, "654321");
        register.findViewById(R.id.btn_register).performClick();
        StandInServerRule.idleUntil(() -> app.getString(R.string.toast_register_error_vcode).equals(latestToast()), 20000);
        assertFalse(register.isFinishing());
        assertEquals(null, user("phone", "13900000003"));
        assertEquals(0, server.store().list("sms").size());
    }

    @Test
    public void bindPhoneGivesTheAccountAPhoneAndPassword() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        final BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        type(bind, R.id.et_phone_number, "13900000005");
        bind.findViewById(R.id.btn_get_captcha).performClick();
        StandInServerRule.idleUntil(() -> smsCode("13900000005") != null, 10000);
        type(bind, R.id.et_captcha_phone, smsCode("13900000005"));
        type(bind, R.id.et_pass, "qwerty");
        // tv_right submits the binding; the screen then starts MainActivity with from=login, and
        // the phone's user record belongs to 10001 with the new password.
        bind.findViewById(R.id.tv_right).performClick();
        StandInServerRule.idleUntil(bind::isFinishing, 10000);

        Intent main = shadowOf(bind).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("login", main.getStringExtra("from"));
        assertEquals("qwerty", user("phone", "13900000005").get("pwd").getAsString());
        assertEquals("10001", user("phone", "13900000005").get("uid").getAsString());
    }

    @Test
    public void anSnsButtonSignsInThroughTheSignInStandIn() throws Exception {
        final DmLoginSnsActivity chooser = Robolectric.buildActivity(DmLoginSnsActivity.class,
                new Intent(app, DmLoginSnsActivity.class).putExtra("login", true)).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.gridView);
        // The grid offers exactly two sign-in buttons, and position 1 is clicked.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1); // Twitter
        StandInServerRule.idleUntil(chooser::isFinishing, 20000);

        assertEquals(MainActivity.class.getName(), nextStarted(chooser));
        // The new account is found by the sns value built from a fixed prefix and this device's
        // id, and it becomes the current session user.
        JsonObject created = user("sns", "12:" + DeviceIdentifier.getDeviceId(app, false));
        assertNotNull(created);
        assertEquals(created.get("uid").getAsString(), UserSession.getInstance().loadCurrentUser().userId);
        assertTrue(EMChatManager.getInstance().isLoggedIn());
    }
}
