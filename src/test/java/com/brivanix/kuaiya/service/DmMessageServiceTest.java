/*
 * Drives the message service end to end against the server the rule starts. A chat message already
 * waiting for 10001 makes the first poll return at once. The service must store it as one unread
 * message from 10002 and post exactly one notification that opens the startup screen. The test
 * then opens that screen with the notification's intent, hands the service start that the screen
 * sends back to the running service, and waits for a second message to arrive. Destroying the
 * service must also end the thread named msgWorker.
 */
package com.brivanix.kuaiya.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.HcStartupActivity;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message service signs in, long-polls and turns a new message into a notification. */
@RunWith(RobolectricTestRunner.class)
public class DmMessageServiceTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The service needs a logged-in user; null here means the login failed or did not finish
        // within 20 seconds.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
    }

    @Test
    public void aMessageFetchedByLongPollIsStoredAndNotifiedAndTheNotificationOpensTheApp() throws Exception {
        // 阿杰 (10002) writes first, so the poll has an answer at once
        String token = server.store().imSignIn("10002").get("token").getAsString();
        // The nested msg.msg text of this body is the text the notification must contain.
        server.store().imSend(token, "10001", false, "{\"zt\":1,\"dir\":0,\"msg\":{\"type\":\"txt\",\"msg\":\"在吗\",\"tm\":0}}");

        ServiceController<DmMessageService> service = Robolectric.buildService(DmMessageService.class,
                new Intent(app, DmMessageService.class)).create().startCommand(0, 1);
        try {
            final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Allows up to 15 seconds of real time for sign-in and a poll round trip; exactly one
            // notification is expected, for the one waiting message.
            StandInServerRule.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 15000);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("阿杰", shadowOf(n).getContentTitle().toString());
            assertTrue(shadowOf(n).getContentText().toString().contains("在吗"));
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(HcStartupActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("msg_notify", false));
            assertEquals("10002", open.getStringExtra("userId"));

            assertEquals(1, EMChatManager.getInstance().getConversation("10002").getUnreadMsgCount());

            // the notification opens the app: its resumed screen tells the service, which polls again at once
            shadowOf(app).clearStartedServices();
            Robolectric.buildActivity(HcStartupActivity.class, open).setup();
            Intent front = shadowOf(app).getNextStartedService();
            // The default is true, so the check fails both when the extra is missing and when it
            // says background.
            assertFalse(front.getBooleanExtra("background", true));
            // Robolectric records startService calls without routing them to a running service, so
            // the intent is delivered by hand to the same controller.
            service.withIntent(front).startCommand(0, 2);
            // This message is sent only after the foreground command, so a second unread message
            // shows that the service polled again.
            server.store().imSend(token, "10001", false, "{\"zt\":1,\"dir\":0,\"msg\":{\"type\":\"txt\",\"msg\":\"还在吗\",\"tm\":0}}");
            StandInServerRule.idleUntil(() -> EMChatManager.getInstance().getConversation("10002").getUnreadMsgCount() == 2, 15000);
        } finally {
            // Destroying in finally means a failed assertion still stops the service and its
            // poller before the next test.
            service.destroy();
        }
        // the poller stops with the service
        StandInServerRule.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "msgWorker".equals(t.getName())), 5000);
    }
}
