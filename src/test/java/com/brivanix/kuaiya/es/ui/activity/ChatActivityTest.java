/*
 * Drives ChatActivity and the screens around it under Robolectric against the StandInServerRule
 * server, with a fresh session and a login as user 10001 before each test. One test sends text
 * with an emoji and follows it to the server's "messages" store, the chat list,
 * ConversationManager's stored status and the message centre's conversation list. Another seeds 25
 * stored messages to check the first page, loading older pages, copy and delete. A third picks a
 * photo through ChatMoreActivity, waits for the upload and the send, and opens the picture pager.
 * Background work is advanced by idling the main looper or polling with idleUntil, so every
 * assertion on async results comes after such a wait.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.ChatMoreActivity;
import com.brivanix.kuaiya.ui.activity.gallery.ChatGalleryActivity;
import com.brivanix.kuaiya.ui.view.InfoItemView;
import com.brivanix.kuaiya.ui.view.ResourceInfoView;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.path.PathManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with text and emoji, copy, delete, older pages; the message centre's chat list. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A null from logIn fails here, before any screen is built.
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
    }

    /**
     * setup() carries the activity through create, start and resume, so its views are inflated and
     * listeners set when it is returned.
     */
    private ChatActivity openChat(String userId) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("userId", userId)).setup().get();
    }

    /**
     * Asks the adapter for a new row with no recycled view, so the text reflects the adapter's
     * current data even for rows not laid out; an id that is not a TextView in that row ends in an
     * exception.
     */
    private static String rowText(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void sentTextWithEmojiReachesTheServerTheChatAndTheMessageCentre() throws Exception {
        ChatActivity chat = openChat("10002");
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("你好");
        chat.findViewById(R.id.cb_emoticons).performClick();
        // Idling the main looper runs the work the emoji toggle posted, so the pager's first grid
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView emojiPage = (GridView) chat.findViewById(R.id.vPager).findViewById(R.id.gridview);
        emojiPage.performItemClick(null, 0, 0);
        assertEquals("你好[e01]", input.getText().toString());
        chat.findViewById(R.id.tv_send).performClick();

        // The send finishes off the main thread, so the store is polled for up to 10 s until
        // exactly one message is stored.
        StandInServerRule.idleUntil(() -> server.store().list("messages").size() == 1, 10000);
        JsonObject sent = server.store().list("messages").get(0).getAsJsonObject();
        assertEquals("10001", sent.get("from").getAsString());
        assertEquals("10002", sent.get("to").getAsString());
        // The stored body is itself a JSON string and is parsed a second time to reach msg.msg.
        JsonObject body = JsonParser.parseString(sent.get("body").getAsString()).getAsJsonObject();
        assertEquals("你好[e01]", body.getAsJsonObject("msg").get("msg").getAsString());

        ListView list = (ListView) chat.findViewById(R.id.list);
        assertEquals("", input.getText().toString());
        assertEquals("你好[e01]", rowText(list, 0, R.id.tv_chatcontent));
        // Row 0 is the sent message; its id is looked up in ConversationManager and polled until
        // the stored copy reaches SUCCESS.
        StandInServerRule.idleUntil(() -> ConversationManager.getInstance().findMessage(
                ((EMMessage) list.getAdapter().getItem(0)).getMsgId()).status == EMMessage.Status.SUCCESS, 10000);

        // the message centre's private-message tab lists the conversation with its last message
        DmChatAllHistoryActivity centre = Robolectric.buildActivity(DmChatAllHistoryActivity.class,
                new Intent(app, DmChatAllHistoryActivity.class).putExtra("pos", 2)).setup().get();
        // The loop keeps the last ConversationHistoryFragment among the centre's fragments; if
        // none is found, history stays null and the lookup below throws.
        ConversationHistoryFragment history = null;
        for (Fragment f : centre.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationHistoryFragment) {
                history = (ConversationHistoryFragment) f;
            }
        }
        // A fixed 400 ms idle lets the fragment fill its list before the row count is read.
        StandInServerRule.idleFor(400);
        ListView conversations = (ListView) history.getView().findViewById(R.id.list);
        ListAdapter rows = conversations.getAdapter();
        assertEquals(2, rows.getCount()); // the "server unreachable" header and one conversation
        // The conversation is row 1 because row 0 is the header; its name arrives later, so it is
        // polled rather than read at once.
        StandInServerRule.idleUntil(() -> "阿杰".equals(rowText(conversations, 1, R.id.name)), 10000);
        assertEquals("你好[e01]", rowText(conversations, 1, R.id.message));
        // Clicking that row must start ChatActivity for the conversation's peer, read back from
        // the centre's shadow.
        conversations.performItemClick(null, 1, 0);
        Intent open = shadowOf(centre).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10002", open.getStringExtra("userId"));
    }

    @Test
    public void longPressCopiesOrDeletesAndScrollingUpOpensOlderPages() throws Exception {
        // Creates 25 received texts from 10003 with ids old0 to old24 and rising timestamps,
        // routed into ConversationManager as if they had arrived.
        for (int i = 0; i < 25; i++) {
            EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            m.addBody(new TextMessageBody("第" + i + "条"));
            m.setFrom("10003");
            m.setMsgId("old" + i);
            m.setMsgTime(1700000000000L + i);
            ConversationManager.getInstance().routeMessage(m);
        }
        ChatTesting.resetSingletons(); // the app starts again and reads the stored messages
        ChatActivity chat = openChat("10003");
        final ListView list = (ListView) chat.findViewById(R.id.list);
        // Only the newest 20 of the 25 load first, so row 0 is message 5 (25 − 20); opening the
        // chat also brings the unread count to 0.
        assertEquals(20, list.getAdapter().getCount() - 1); // newest page, and the blank footer
        assertEquals("第5条", rowText(list, 0, R.id.tv_chatcontent));
        assertEquals(0, ConversationManager.getInstance().getConversation("10003").getUnreadMsgCount());

        // Selecting the top row and handing SCROLL_STATE_IDLE straight to the list's scroll
        // listener is what loads the older page; afterwards all 25 rows show and row 0 is the
        // oldest.
        list.setSelection(0);
        StandInServerRule.idleFor(100);
        shadowOf(list).getOnScrollListener()
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(25, list.getAdapter().getCount() - 1);
        assertEquals("第0条", rowText(list, 0, R.id.tv_chatcontent));

        // After the older page loads, position 24 is the newest message (rows 0 to 24); in the
        // long-press dialog item 0 copies and item 1 deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 24, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // copy
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第24条", clipboard.getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 24, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        // Deleting drops one row, 25 to 24, and removes old24 from the stored table as well as
        // from the list.
        assertEquals(24, list.getAdapter().getCount() - 1);
        assertNull(ConversationManager.getInstance().getTable().getMessage("10003", "old24"));
    }

    @Test
    public void picturesPickedInChatMoreAreUploadedAndSent() throws Exception {
        ChatTesting.cameraPhoto();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)); // on Wi-Fi: no question about mobile data
        ChatActivity chat = openChat("10002");
        chat.findViewById(R.id.iv_more).performClick();
        chat.findViewById(R.id.select_picture).performClick();
        // select_picture starts ChatMoreActivity for a result; the captured intent is used to
        // build that screen by hand and later to route its result back.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChatMoreActivity.class.getName(), pick.intent.getComponent().getClassName());

        ChatMoreActivity more = Robolectric.buildActivity(ChatMoreActivity.class, pick.intent).setup().get();
        final ListView photos = (ListView) more.findViewById(R.id.abslistid);
        // firstCell stays null until the photo list shows a visible first cell, so the test polls.
        StandInServerRule.idleUntil(() -> firstCell(photos) != null, 10000);
        // the thumbnails wait while the list is flung and load once it comes to rest (here from
        // a thumbnail kept on disk)
        AbsListView.OnScrollListener scrolling = shadowOf(photos).getOnScrollListener();
        scrolling.onScrollStateChanged(photos, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        scrolling.onScrollStateChanged(photos, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The PNG is written into the thumbnail cache directory under the name "1" after creating
        // the directory, so the pending thumbnail load can find it on disk.
        File kept = new File(PathManager.getInstance().getCacheTbDir(), "1");
        kept.getParentFile().mkdirs();
        java.nio.file.Files.write(kept.toPath(), ChatTesting.PNG);
        // Polls until the first cell's image has become a BitmapDrawable, showing the thumbnail
        // loaded.
        StandInServerRule.idleUntil(() -> firstCell(photos).thumb.getDrawable() instanceof BitmapDrawable, 10000);
        // Checking the cell and pressing multi_click finishes the picker with RESULT_OK.
        firstCell(photos).checkArea.performClick();
        more.findViewById(R.id.multi_click).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result intent is delivered to the chat by hand with the original request.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(more).getResultIntent());

        // Upload and send run in turn, hence the longer 20 s wait.
        StandInServerRule.idleUntil(() -> server.store().list("messages").size() == 1, 20000);
        JsonObject body = JsonParser.parseString(server.store().list("messages").get(0).getAsJsonObject()
                .get("body").getAsString()).getAsJsonObject();
        String url = body.getAsJsonObject("ext").get("z_msg_url").getAsString();
        // The first stored file's url must equal the message's z_msg_url and its bytes must equal
        // the PNG, tying the sent message to the uploaded copy.
        JsonObject stored = server.store().list("files").get(0).getAsJsonObject();
        assertEquals(stored.get("url").getAsString(), url);
        assertArrayEquals(ChatTesting.PNG, server.store().fileBytes(stored.get("key").getAsString()));
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Item 0 can be null while the list fills, so both the item and its SUCCESS status are
        // polled.
        StandInServerRule.idleUntil(() -> list.getAdapter().getItem(0) != null
                && ((EMMessage) list.getAdapter().getItem(0)).status == EMMessage.Status.SUCCESS, 10000);
        assertEquals(url, ((EMMessage) list.getAdapter().getItem(0)).getStringAttribute("z_msg_url"));

        // a tap on the picture opens the conversation's picture pager
        list.getAdapter().getView(0, null, list).findViewById(R.id.container).performClick();
        // The pager's start is read from the application's shadow, where it is recorded.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatGalleryActivity.class.getName(), view.getComponent().getClassName());
        ChatGalleryActivity gallery = Robolectric.buildActivity(ChatGalleryActivity.class, view).setup().get();
        // The conversation holds one picture, so the pager shows one page.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewer)).getAdapter().getCount());

        // the camera's file (ChatActivity.takePicture) is named after the time, so photos taken a second apart keep apart
        long now = System.currentTimeMillis();
        // Two times 1000 ms apart must format differently, so the format resolves at least to the
        // second.
        assertNotEquals(FileUtils.formatChatMediaDate(app, now), FileUtils.formatChatMediaDate(app, now + 1000));
    }

    /**
     * Builds each row anew with getView and returns the first InfoItemView of the first row whose
     * ResourceInfoView has a visible first item; null when the adapter is missing, empty or has no
     * such row.
     */
    private static InfoItemView firstCell(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof ViewGroup && row.findViewById(R.id.resourc_info_view) != null) {
                ResourceInfoView cells = (ResourceInfoView) row.findViewById(R.id.resourc_info_view);
                if (cells.itemViews.length > 0 && cells.itemViews[0].getVisibility() == View.VISIBLE) {
                    return cells.itemViews[0];
                }
            }
        }
        return null;
    }
}
