/*
 * Checks message bookkeeping: unread counts and the message centre's tab badges, and the wire
 * format messages take through the server's IM store between users 10001 and 10002. Messages enter
 * either through ConversationManager.routeMessage, as received() does, or through a DmMessageApi
 * poll of the bodies the server holds. ChatTesting.resetSingletons reloads state from storage, and
 * logOut with a new logIn switches the user partway through a test.
 */
package com.brivanix.kuaiya.msg;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.view.PagerSlidingTabStrip;
import com.brivanix.library.context.AppContext;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMResultCallback;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.TonghaoConversation;
import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rules of messages: unread counts and badges; the IM wire format between two users, and what is dropped. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an incoming text message and routes it as the receive path does; it returns the
     * message so a caller can also broadcast it. Each id passed in is distinct.
     */
    private static EMMessage received(String from, String id, String text) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.addBody(new TextMessageBody(text));
        m.setFrom(from);
        m.setMsgId(id);
        ConversationManager.getInstance().routeMessage(m);
        return m;
    }

    /**
     * Returns the visibility of the badge view inside the tab strip's tab at index tab; tabs 2 and
     * 1 are the ones checked.
     */
    private static int badge(DmChatAllHistoryActivity centre, int tab) {
        return ((PagerSlidingTabStrip) centre.findViewById(R.id.pst_strip)).getTabView(tab)
                .findViewById(R.id.badge).getVisibility();
    }

    @Test
    public void unreadLinesDriveTheBadgesUntilTheChatIsOpened() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        DmChatAllHistoryActivity centre = Robolectric.buildActivity(DmChatAllHistoryActivity.class,
                new Intent(app, DmChatAllHistoryActivity.class).putExtra("pos", 0)).setup().get();
        // A sent line is saved first; conversation 10002 later has 3 messages but only 2 unread,
        // so the sent line never counts as unread.
        EMMessage mine = EMMessage.createSendMessage(EMMessage.Type.TXT);
        mine.addBody(new TextMessageBody("我先说"));
        mine.setTo("10002");
        ConversationManager.getInstance().saveMessage(mine);
        // a received line, as the poll hands it on
        ChatMessageManager.getInstance(app).broadcastNewMessages(Collections.singletonList(received("10002", "a1", "一")));
        // The text lights only the badge of tab 2; tab 1 stays INVISIBLE until the follower
        // command arrives.
        StandInServerRule.idleUntil(() -> badge(centre, 2) == View.VISIBLE, 5000);
        assertEquals(View.INVISIBLE, badge(centre, 1));
        // a new follower's notice
        EMMessage notice = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        // The command carries z_msg_type 11 in its params, copied into a HashMap for
        // CmdMessageBody.
        notice.addBody(new CmdMessageBody("", new HashMap<String, String>(Collections.singletonMap("z_msg_type", "11"))));
        notice.setFrom("10004");
        notice.setMsgId("n1");
        ChatMessageManager.getInstance(app).broadcastCmdMessages(Collections.singletonList(notice));
        StandInServerRule.idleUntil(() -> badge(centre, 1) == View.VISIBLE, 5000);
        // Routed directly, a2 and b1 add to the unread counts: 10002 now has a1 and a2 unread, and
        // 10003 has b1.
        received("10002", "a2", "二");
        received("10003", "b1", "三");
        assertEquals(2, EMChatManager.getInstance().getConversation("10002").getUnreadMsgCount());
        assertEquals(1, EMChatManager.getInstance().getConversation("10003").getUnreadMsgCount());

        // opening the chat reads its lines, for good
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userId", "10002")).setup();
        // Opening ChatActivity marks 10002 as read; reloading the singletons before the counts are
        // read shows that state was stored, not only held in memory, while 10003 keeps its 1
        // unread.
        ChatTesting.resetSingletons(); // read again from the store
        assertEquals(0, EMChatManager.getInstance().getConversation("10002").getUnreadMsgCount());
        assertEquals(1, EMChatManager.getInstance().getConversation("10003").getUnreadMsgCount());
        assertEquals(3, EMChatManager.getInstance().getConversation("10002").getAllMsgCount());
    }

    @Test
    public void aMessageCrossesTheServerWithItsAttributesAndForeignBodiesAreDropped() throws Exception {
        // 阿杰 (10002) sends a text with typed attributes through the app
        assertNotNull(StandInServerRule.logIn("13800000002", "123456"));
        final EMMessage text = EMMessage.createSendMessage(EMMessage.Type.TXT);
        text.addBody(new TextMessageBody("明天见[e01]"));
        // The message is sent to 10001 with string, int, boolean and JSONObject attributes, each
        // of which is checked again after the poll.
        text.setReceipt("10001");
        text.setAttribute("n", "阿杰");
        text.setAttribute("level", 3);
        text.setAttribute("vip", true);
        text.setAttribute("card", new JSONObject().put("resId", 7));
        final boolean[] sent = new boolean[1];
        EMChatManager.getInstance().sendMessage(text, new EMResultCallback() {
            public void onSuccess(Object o) {
                sent[0] = true;
            }

            public void onError(int code, String error) {
            }
        });
        // Delivery is reported through the callback, and the stored copy must have status SUCCESS
        // afterwards.
        StandInServerRule.idleUntil(() -> sent[0], 10000);
        assertEquals(EMMessage.Status.SUCCESS, ConversationManager.getInstance().findMessage(text.getMsgId()).status);
        // bodies of other clients (zt != 1) and of unknown types
        String token = server.store().imSignIn("10002").get("token").getAsString();
        server.store().imSend(token, "10001", false, "{\"zt\":0,\"dir\":0,\"msg\":{\"type\":\"txt\",\"msg\":\"别的客户端\"}}");
        server.store().imSend(token, "10001", false, "{\"zt\":1,\"dir\":0,\"msg\":{\"type\":\"loc\",\"msg\":\"位置\"}}");
        // and a notice: a comment on 小影's work, as a command
        server.store().imSend(token, "10001", false, "{\"zt\":1,\"dir\":0,\"msg\":{\"type\":\"cmd\",\"action\":\"\","
                + "\"param\":{\"z_msg_type\":\"71\"}},\"ext\":{\"m\":\"好看\",\"resId\":1}}");

        // 小影 (10001) polls
        ChatTesting.logOut();
        // The recipient's login makes the following polls run as 10001.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // pollMessages returns true when it fetched something new and false when there was
        // nothing, as the later calls show.
        assertTrue(new DmMessageApi().pollMessages(false, null));
        StandInServerRule.idleFor(200);

        List<EMMessage> received = EMChatManager.getInstance().getConversation("10002").getAllMessages();
        // Only the app's own text lands in 10002's conversation: the zt 0 and loc bodies are
        // dropped, and the cmd body goes to TonghaoConversation instead.
        assertEquals(1, received.size());
        EMMessage first = received.get(0);
        assertEquals(text.getMsgId(), first.getMsgId());
        assertEquals("明天见[e01]", ((TextMessageBody) first.getBody()).getMessage());
        assertEquals("阿杰", first.getStringAttribute("n"));
        assertEquals(3, first.getIntAttribute("level", 0));
        assertTrue(first.getBooleanAttribute("vip", false));
        // The JSONObject attribute comes back as a string that has to be parsed again, while the
        // int and the boolean keep their types.
        assertEquals(7, new JSONObject(first.getStringAttribute("card")).getInt("resId"));
        assertFalse(first.isRead());
        assertEquals(EMMessage.Direct.RECEIVE, first.direct);

        // The cmd body turns into a notice whose z_msg_type param and ext field m become
        // attributes, with the sender recorded as rUid.
        EMMessage notice = TonghaoConversation.getInstance().getAllMessages().get(0);
        assertEquals(71, notice.getIntAttribute("z_msg_type", 0));
        assertEquals("10002", notice.getStringAttribute("rUid"));
        assertEquals("好看", notice.getStringAttribute("m"));

        // the next poll asks after the last message; a time from the future becomes the server's
        JsonArray all = server.store().list("messages");
        // The poll stores the id of the last server message under lastid in the immsg preferences,
        // and the next poll starts from there.
        assertEquals(all.get(all.size() - 1).getAsJsonObject().get("id").getAsString(),
                AppContext.getContext().getSharedPreferences("immsg", 0).getString("lastid", null));
        // Nothing newer than lastid is on the server, so this poll returns false.
        assertFalse(new DmMessageApi().pollMessages(false, null));
        server.store().imSend(token, "10001", false, "{\"zt\":1,\"dir\":0,\"msg\":{\"type\":\"txt\",\"msg\":\"来自未来\",\"tm\":9999999999999}}");
        assertTrue(new DmMessageApi().pollMessages(false, null));
        StandInServerRule.idleFor(200);
        EMMessage future = EMChatManager.getInstance().getConversation("10002").getLastMessage();
        assertEquals("来自未来", ((TextMessageBody) future.getBody()).getMessage());
        // Even with the oversized tm in the body, the stored message time is no later than the
        // local clock.
        assertTrue(future.getMsgTime() <= System.currentTimeMillis());
    }
}
