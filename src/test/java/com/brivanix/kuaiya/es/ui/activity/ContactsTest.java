/*
 * Exercises the contacts screens after a login as user 10001: following a user from
 * AddContactActivity's top list, searching by name, the alert for an empty query, the follow and
 * fans lists, forwarding a received text through ForwardMessageActivity, and screens opened
 * straight from intents. row and shows find list rows by the text they display, in either an
 * AbsListView adapter or a RecyclerView adapter, so checks don't depend on row positions. Lists
 * fill asynchronously, so rows are polled with idleUntil, and server effects are read from the
 * StandInServerRule store.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.view.DmSearchContactEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Top users and search, follow, the follow and fans lists, the alert dialog. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
    }

    /** The row of a list (ListView or RecyclerView) that shows the text, or null. */
    static View row(View list, String text) {
        // AbsListView adapters are asked for each row with no recycled view, so every position is
        // built and searched.
        if (list instanceof AbsListView) {
            AbsListView l = (AbsListView) list;
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                View row = l.getAdapter().getView(i, null, l);
                if (row != null && shows(row, text)) {
                    return row;
                }
            }
        } else {
            // A RecyclerView adapter has no getView, so each position gets a new holder created
            // under a throwaway FrameLayout for its view type and is bound before searching; any
            // list that is not an AbsListView is cast to RecyclerView, and another view type would
            // throw ClassCastException.
            RecyclerView.Adapter a = ((RecyclerView) list).getAdapter();
            for (int i = 0; a != null && i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder h = a.onCreateViewHolder(new FrameLayout(list.getContext()), a.getItemViewType(i));
                a.onBindViewHolder(h, i);
                if (shows(h.itemView, text)) {
                    return h.itemView;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * a ViewGroup recurses into each child and other views yield false.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void followATopUserFindAUserAndSeeTheFollowAndFansLists() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        final View top = add.findViewById(R.id.listview);
        // The top-users list is filled after a server answer, so the row is polled for up to 10 s.
        StandInServerRule.idleUntil(() -> row(top, "小雨") != null, 10000);
        TextView follow = (TextView) row(top, "小雨").findViewById(R.id.user_state);
        // Before following, the row's state button shows the follow label; clicking it must record
        // 10001 following 10003 in the store.
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        StandInServerRule.idleUntil(() -> ChatTesting.follows(server.store(), "10001", "10003"), 10000);

        // search by name
        add.findViewById(R.id.search).performClick();
        // Idling runs the search panel's posted work so the search field exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText query = ((DmSearchContactEditText) add.findViewById(R.id.edit_note)).getRealEditText();
        query.setText("老王");
        // onEditorAction with IME_ACTION_SEARCH stands for the keyboard's search key.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View found = add.findViewById(R.id.abslistid);
        StandInServerRule.idleUntil(() -> row(found, "老王") != null, 10000);
        // an empty query is answered by the alert dialog
        query.setText("");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query starts EmAlertDialog instead of a search; its message must be the
        // input-username string and OK finishes it with RESULT_OK.
        Intent alert = shadowOf(add).getNextStartedActivity();
        assertEquals(EmAlertDialog.class.getName(), alert.getComponent().getClassName());
        EmAlertDialog dialog = Robolectric.buildActivity(EmAlertDialog.class, alert).setup().get();
        assertEquals(app.getString(R.string.alertdialog_message_input_username),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // my follow list (10003 followed just now) and my fans (10002 follows me in the example data)
        DmFollowListActivity followList = Robolectric.buildActivity(DmFollowListActivity.class).setup().get();
        final View followRows = followList.findViewById(R.id.list);
        StandInServerRule.idleUntil(() -> row(followRows, "小雨") != null, 10000);
        DmFansListActivity fansList = Robolectric.buildActivity(DmFansListActivity.class).setup().get();
        final View fanRows = fansList.findViewById(R.id.list);
        StandInServerRule.idleUntil(() -> row(fanRows, "阿杰") != null, 10000);
        // The fans screen's title shows the count, and with one fan it must contain "1".
        assertTrue(((TextView) fansList.findViewById(R.id.center_title)).getText().toString().contains("1"));
    }

    @Test
    public void forwardATextToAContact() throws Exception {
        // The follow is written straight into the store with a "+" list, and the test waits until
        // ChatSessionManager's contacts include 10003 before forwarding.
        server.store().changeFollows("10001", JsonParser.parseString("{\"+\":[{\"u\":\"10003\"}]}").getAsJsonObject());
        StandInServerRule.idleUntil(() -> ChatSessionManager.getInstance().getContacts().containsKey("10003"), 10000);
        EMMessage received = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        received.addBody(new TextMessageBody("周末看电影"));
        received.setFrom("10002");
        received.setMsgId("m1");
        // The routed message's id m1 is the one ForwardMessageActivity receives as forward_msg_id.
        ConversationManager.getInstance().routeMessage(received);

        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class,
                new Intent(app, ForwardMessageActivity.class).putExtra("forward_msg_id", "m1")).setup().get();
        final View contacts = forward.findViewById(R.id.list);
        StandInServerRule.idleUntil(() -> row(contacts, "小雨") != null, 10000);
        row(contacts, "小雨").findViewById(R.id.rl_row_contact).performClick();
        // Tapping a contact starts EmAlertDialog for a result; the dialog is built, confirmed and
        // its result intent fed back to the forward screen by hand.
        ShadowActivity.IntentForResult confirm = shadowOf(forward).getNextStartedActivityForResult();
        EmAlertDialog dialog = Robolectric.buildActivity(EmAlertDialog.class, confirm.intent).setup().get();
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(forward).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

        // After confirmation the forward screen starts ChatActivity for 10003; the chat is built
        // from that intent and the store is then polled for one message to 10003 containing the
        // text.
        Intent chat = shadowOf(forward).getNextStartedActivity();
        assertEquals("10003", chat.getStringExtra("userId"));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        StandInServerRule.idleUntil(() -> server.store().list("messages").size() == 1, 10000);
        JsonObject sent = server.store().list("messages").get(0).getAsJsonObject();
        assertEquals("10003", sent.get("to").getAsString());
        assertTrue(sent.get("body").getAsString().contains("周末看电影"));
    }

    @Test
    public void theScreensNothingStartsOpenOnTheirIntents() {
        AddContactValidInfoActivity valid = Robolectric.buildActivity(AddContactValidInfoActivity.class,
                new Intent(app, AddContactValidInfoActivity.class).putExtra("userId", "10003")).setup().get();
        // Given a userId, the validation screen focuses its input; built with no extras, it is
        // already finishing after setup.
        assertTrue(valid.findViewById(R.id.et_valid_info).hasFocus());
        assertTrue(Robolectric.buildActivity(AddContactValidInfoActivity.class).setup().get().isFinishing());
        CommentNotifyActivity notices = Robolectric.buildActivity(CommentNotifyActivity.class).setup().get();
        assertEquals(app.getString(R.string.message_notify), ((TextView) notices.findViewById(R.id.center_title)).getText().toString());
    }
}
