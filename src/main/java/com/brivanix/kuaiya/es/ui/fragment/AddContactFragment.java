/*
 * Shows a list of suggested users fetched from the server, under a header that holds a search
 * entry, the current user's own info line and a tip. onActivityCreated builds the adapter and
 * sends event 1000 to LoadEventHandler, whose onEvent calls loadContacts. The Volley response is
 * parsed into Contact objects and posted as a SHOW_CONTACTS message to UiHandler, which passes the
 * list to showContacts. Row taps open a profile, long presses open a small menu dialog, and
 * child-view taps inside a row either call UserApi.addFriend or open a chat. onDestroyView removes
 * the pending load event and any queued SHOW_CONTACTS message.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.adapter.InviteAdapter;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddContactFragment extends BaseAddContactFragment implements View.OnClickListener {
    private InviteAdapter adapter;
    private ListView listView;
    private ProfileManager profileManager;
    private TextView tipView;
    /**
     * Created in onActivityCreated; loadContacts posts its parsed list through this handler, and
     * onDestroyView clears its SHOW_CONTACTS messages.
     */
    private UiHandler handler;
    private TextView infoView;
    /**
     * Sends event 1000, the only trigger for loadContacts, and removes it again in onDestroyView,
     * so it must be created in onActivityCreated before the view is torn down.
     */
    private LoadEventHandler eventHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.easemod_fragment_add_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View headView = view.findViewById(R.id.headView);
        this.listView = (ListView) view.findViewById(R.id.listview);
        // Tapping search asks the host AddContactActivity to switch to tab 1 through
        // forwardToActivity.
        headView.findViewById(R.id.search).setOnClickListener(this);
        this.infoView = (TextView) headView.findViewById(R.id.tv_my_zapya_info);
        this.tipView = ((TextView) headView.findViewById(R.id.tv_apply_making_friend_tip));
        // longClickEnabled is only read here, which is why disableLongClick also detaches the
        // listener itself when it runs after the view exists.
        if (this.longClickEnabled) {
            this.listView.setOnItemLongClickListener(this.longClickListener);
        }
        this.listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // handler and eventHandler must exist before event 1000 is sent at the end of this method,
        // because handling that event calls loadContacts, whose callback posts to handler.
        this.handler = new UiHandler(this);
        this.eventHandler = new LoadEventHandler();
        profileManager = new ProfileManager(null);
        // buildMyInfo returns null when there is no logged-in user, which leaves the info line
        // empty.
        this.infoView.setText(buildMyInfo());
        // moreClickListener receives taps on buttons inside each row; whole-row taps go through
        // the ListView listeners set in onViewCreated.
        this.adapter = new InviteAdapter(getActivity(), 1, profileManager, this.moreClickListener);
        this.listView.setAdapter(adapter);
        this.eventHandler.sendEvent(1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a load that has not yet been dispatched and any list waiting in the handler queue,
        // so neither reaches the destroyed view.
        this.eventHandler.removeEvent(1000);
        this.handler.removeMessages(UiHandler.SHOW_CONTACTS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                forwardToActivity(1);
                break;
        }
    }

    /**
     * Defaults to true; onViewCreated reads it once to decide whether to attach longClickListener.
     */
    private boolean longClickEnabled = true;

    /**
     * Works before or after the view exists: before, onViewCreated skips attaching the listener;
     * after, the listener is removed here.
     */
    public void disableLongClick() {
        this.longClickEnabled = false;
        if (listView != null) {
            this.listView.setOnItemLongClickListener(null);
        }
    }

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header views first, so the header count is subtracted; for
            // example, with one header, position 3 maps to adapter item 2.
            int real = position - listView.getHeaderViewsCount();
            FriendManager.Contact contact = adapter.getItem(real);
            showMoreMenu(contact);
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int real = position - listView.getHeaderViewsCount();
            FriendManager.Contact contact = adapter.getItem(real);
            // createProfileIntent may return null, in which case the tap does nothing.
            Intent intent = ProfileIntents.createProfileIntent(getActivity(), contact.userId, 0);
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * Routes SHOW_CONTACTS messages from loadContacts to the host fragment's showContacts; any
     * other message code is ignored.
     */
    static class UiHandler extends WeakHandler<AddContactFragment> {
        final static int SHOW_CONTACTS = 1001;

        public UiHandler(AddContactFragment host) {
            super(host);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_CONTACTS:
                    // msg.obj is the ArrayList built in loadContacts, hence the unchecked cast.
                    List<FriendManager.Contact> contacts = (List<FriendManager.Contact>) msg.obj;
                    getHost().showContacts(contacts);
                    break;
            }
        }
    }

    /**
     * Inflates the menu layout into a dialog built by createMenuDialog; tapping its delete entry
     * dismisses the dialog.
     */
    protected void showMoreMenu(FriendManager.Contact contact) {
        final View dialogContent = LayoutInflater.from(getActivity()).inflate(
                R.layout.dm_add_contact_more_layout, null);
        View deleteView = dialogContent.findViewById(R.id.tv_delete);
        final Dialog dialog = createMenuDialog(dialogContent);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The dialog is centered, takes its width from a dimension resource and wraps its content
     * height, and a touch outside it cancels it.
     */
    public Dialog createMenuDialog(View dialogContent) {
        Dialog dialog = new Dialog(getActivity(), R.style.quitDialog);
        dialog.setContentView(dialogContent);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = dialogContent.getContext().getResources()
                .getDimensionPixelOffset(R.dimen.dm_quick_menu_more_dialog_width); // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Calls the base onEvent first and then reacts only to event 1000; other event codes fall
     * through.
     */
    class LoadEventHandler extends EventListener {
        @Override
        public void onEvent(EventMessage e) {
            super.onEvent(e);

            switch (e.what) {
                case 1000:
                    loadContacts();
                    break;
            }
        }
    }

    /**
     * Fetches the top users and hands the parsed list to the UI through handler rather than
     * calling showContacts directly.
     */
    private void loadContacts() {

        UserApi.getTopUsers(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray users = response.optJSONArray("users");
                List<FriendManager.Contact> contacts = new ArrayList<FriendManager.Contact>();
                // A response without a users array yields an empty list, which is still posted, so
                // showContacts hides the tip.
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject obj = users.optJSONObject(i);
                    FriendManager.Contact c = new FriendManager.Contact();
                    // The id is read as a number and stored as text; a missing id becomes "0"
                    // because optLong defaults to 0.
                    c.userId = String.valueOf(obj.optLong("id"));
                    c.nickname = obj.optString("n");
                    c.pinyin = obj.optString("a");
                    c.friendFlag = obj.optInt("f");
                    c.relation = obj.optInt("r");
                    contacts.add(c);
                }
                handler.sendMessage(Message.obtain(handler, UiHandler.SHOW_CONTACTS, contacts));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the list keeps whatever it showed before and no retry
                // is scheduled.
                Logger.logDebug("gq", error.toString());
            }
        });
    }

    /**
     * Replaces the adapter's items and shows the tip only when there is at least one contact.
     */
    public void showContacts(List<FriendManager.Contact> contacts) {

        // If the adapter was never built or the fragment is no longer attached, the tip is hidden
        // and the list is left unchanged.
        if (adapter == null || !isAdded()) {
            tipView.setVisibility(View.INVISIBLE);
            return;
        }

        if (contacts != null && !contacts.isEmpty()) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }

        adapter.setItems(contacts);
    }

    /**
     * ACTION_ADD passes the contact to deleteContact, which calls UserApi.addFriend; ACTION_REMOVE
     * opens ChatActivity with chatType 1 and the contact's userId.
     */
    private ItemChildListener moreClickListener = new ItemChildListener() {
        @Override
        public void onItemChildClick(int position, int childId, View childView) {

            FriendManager.Contact contact = adapter.getItem(
                    position);
            if (childId == InviteAdapter.ACTION_ADD) {
                deleteContact(contact);
            } else if (childId == InviteAdapter.ACTION_REMOVE) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chatType", 1);
                intent.putExtra("userId", contact.userId);
                startActivity(intent);
            }
        }
    };

    /**
     * Calls UserApi.addFriend with the contact's id; on success the adapter redraws its rows, and
     * on failure a connection-error toast is shown.
     */
    protected void deleteContact(FriendManager.Contact contact) {
        String userId = contact.userId;
        UserApi.addFriend(getContext(), userId, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

        );
    }
}
