/*
 * Shows the user's contacts in a list with a letter sidebar, opens a chat or profile when a row is
 * tapped, and lets the user mark rows in a multi-select mode and remove the marked friends with a
 * server call. onActivityCreated wires the views, the adapter and the menu buttons, then
 * refreshContacts fills the shared contacts list. That list comes either from the session's cached
 * contact map or, when the hosting follow-list activity carries a uid, from an asynchronous friend
 * fetch for that group. Row taps go through itemListener, which keeps selectedUids and the
 * adapter's checkedStates in step. The menu listener and deleteContacts read those same two
 * structures, and clearSelection resets both and leaves check mode.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.adapter.ContactAdapter;
import com.brivanix.kuaiya.es.ui.adapter.ContactItem;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.es.ui.widget.Sidebar;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 好友列表页面的fragment
 *
 */
public class ContactListFragment extends Fragment implements Sidebar.OnLetterChangedListener {
    private ProfileManager profileManager;
    private ListView listView;
    private ContactAdapter adapter;
    private View emptyView;
    private Sidebar sidebar;
    private LinearLayout multiMenu;
    /**
     * Set by onHiddenChanged so that onResume skips the profile sync while the fragment is hidden.
     */
    private boolean hidden;
    /**
     * When non-null, a plain row tap passes this bundle to ChatActivity and finishes the host
     * instead of opening a profile.
     */
    private Bundle extras;
    /**
     * Receives the contact count after each load; every call in this class passes 0 as the first
     * argument.
     */
    private DmFollowListActivity.FollowCountListener listener;

    /**
     * Set only by checkGroupMode from the host activity's uid, and passed to the asynchronous
     * friend fetch.
     */
    private String groupId;
    /**
     * User ids marked in multi-select mode. Being a set, tapping the same contact twice removes it
     * again. It is kept alongside adapter.checkedStates, which is keyed by row position instead of
     * id.
     */
    private HashSet<String> selectedUids = new HashSet<String>();
    /**
     * Rows from the last load. Each load replaces the list object, and deleteContacts searches it
     * to map selected ids back to rows.
     */
    private List<ContactItem> contacts = new ArrayList<ContactItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.easemod_fragment_contact_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the saved state flags a conflict, all setup is skipped. The adapter then stays
        // null, so refreshContacts does nothing.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;
        emptyView = getView().findViewById(R.id.empty_view);
        listView = (ListView) getView().findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        multiMenu = (LinearLayout) getView().findViewById(R.id.ll_mul_menu);

        profileManager = new ProfileManager(null);
        // One listener instance serves all four menu buttons and switches on the view id.
        ContactMenuClickListener listener = new ContactMenuClickListener();
        getView().findViewById(R.id.btn_menu_selectall).setOnClickListener(listener);
        getView().findViewById(R.id.btn_menu_delall).setOnClickListener(listener);
        getView().findViewById(R.id.btn_menu_unselectall).setOnClickListener(listener);
        getView().findViewById(R.id.btn_menu_cancle).setOnClickListener(listener);
        adapter = new ContactAdapter(getActivity(), profileManager, itemListener);
        listView.setAdapter(adapter);
        // 注册上下文菜单
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        sidebar.setOnLetterChangedListener(this);
        registerForContextMenu(listView);
        refreshContacts();
    }

    /**
     * Dispatches on childPos. A value of 0 toggles selection in check mode, or else opens a chat
     * (picker mode) or a profile. A value of 1 opens a chat and finishes the host, and 2 calls
     * deleteContact; other values do nothing.
     */
    private ItemChildListener itemListener = new ItemChildListener() {

        @Override
        public void onItemChildClick(int parentPos, int childPos, View view) {
            ContactItem item = adapter.getItemAt(parentPos);
            if (childPos == 0) {
                // 是多选编辑模式的话
                if (adapter.checkMode) {
                    // The checkbox is looked up inside the clicked view, so view must contain
                    // cb_contact_del. Rows without a profile cannot be toggled.
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb_contact_del);
                    if (item.hasProfile()) {
                        cb.toggle();
                        // Unchecking stores an explicit false rather than removing the entry. The
                        // inverse-selection button treats both null and false as unchecked.
                        if (cb.isChecked())
                            adapter.checkedStates.put(parentPos, true);
                        else
                            adapter.checkedStates.put(parentPos, false);
                        toggleSelection(adapter.getItemAt(parentPos).profile);
                    }

                } else {
                    // With extras present the fragment acts as a picker: it opens the chosen
                    // contact's chat with the extras and closes the host activity.
                    if (extras != null) {
                        if (item.hasProfile()) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                            intent.putExtra("extra_bundle", extras);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("userId", item.profile.userId);
                            startActivity(intent);
                            // finish当前选择页
                            getActivity().finish();
                        }
                    } else {
                        FriendManager.Contact profile = null;
                        if (item.hasProfile()) {
                            profile = adapter.getItemAt(parentPos).profile;
                            // A non-zero remarkFlag is cleared locally and synced before the
                            // profile opens, so viewing the contact once resets it.
                            if (profile.remarkFlag != 0) {
                                profile.remarkFlag = 0;
                                ChatMessageManager.getInstance(getActivity().getApplicationContext()).syncProfile(profile);
                            }
                            Intent intent = ProfileIntents.createProfileIntent(getActivity(),
                                    item.profile.userId, profile.userRole);
                            // createProfileIntent can return null; the tap then does nothing.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    }
                }
            } else if (childPos == 1) {
                //进入聊天
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Unlike the childPos 0 branch, this one does not check hasProfile, so
                // item.profile must be present.
                intent.putExtra("userId", item.profile.userId);
                startActivity(intent);
                getActivity().finish();

            } else if (childPos == 2) {
                deleteContact(item.profile);
            }
        }
    };

    /**
     * Adds the id if it is absent and removes it if present. For example, tapping the same contact
     * twice leaves the set as it was.
     */
    private void toggleSelection(FriendManager.Contact contact) {

        if (selectedUids.contains(contact.userId)) {
            selectedUids.remove(contact.userId);
        } else {
            selectedUids.add(contact.userId);
        }
        Logger.logDebug("xf", "toggle selectSet :" + selectedUids.toString());
    }

    public void setListener(DmFollowListActivity.FollowCountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Becoming visible again triggers a profile sync.
        if (!hidden) {
            syncContacts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            syncContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 删除选中的好友
     */
    public void deleteContacts(final HashSet<String> uidSet) {
        // Checks run in order, first for no network and then for an empty set. Each shows a toast
        // and returns before the progress dialog is created.
        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.toast_contact_deletecontact_connecterror),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (uidSet.size() == 0) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.toast_contact_deletecontact_null),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 构建请求用户名
        final StringBuilder tobeDeleteUids = new StringBuilder();
        final List<ContactItem> toDelete = new ArrayList<ContactItem>();
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.progressdialog_message_deletecontact_ing));
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        try {
            // Each id is appended with a trailing comma and matched against every loaded row. For
            // example, {"a","b"} builds "a,b," and collects the rows for a and b.
            for (String uid : uidSet) {
                tobeDeleteUids.append(uid).append(",");
                for (ContactItem item : contacts) {
                    if (item.hasProfile() && item.profile.userId.equals(uid))
                        toDelete.add(item);
                }
            }
            // The set is known to be non-empty here, so the builder ends in a comma and cutting
            // one character removes only that comma.
            Logger.logDebug("xf", "tobeDeleteUids:" + tobeDeleteUids.substring(0, tobeDeleteUids.length() - 1));
            UserApi.removeFriend((MyApplication) getActivity().getApplication(),
                    tobeDeleteUids.substring(0, tobeDeleteUids.length() - 1),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // 刷新adapter
                            pd.dismiss();
                            // Rows leave the adapter only after the server confirms the removal.
                            for (int i = 0; i < toDelete.size(); i++)
                                adapter.remove(toDelete.get(i));
                            // Besides clearing both selection stores, this leaves check mode and
                            // hides the menu.
                            clearSelection();
                            // 提示个toast
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.toast_contact_deletecontact_success),
                                    Toast.LENGTH_LONG).show();
                            adapter.checkedStates.clear();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logDebug("xh", "delete friend onErrorResponse error:" + error.getMessage());
                            // 提示个toast
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.toast_contact_deletecontact_failed),
                                    Toast.LENGTH_LONG).show();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                }
                            });
                        }
                    });
        } catch (final Exception e) {
            // Any exception while building or sending the request dismisses the dialog and shows
            // the failure toast with the exception message appended.
            Logger.logDebug("xh", "delete friend Exception:" + e);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pd.dismiss();
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.toast_contact_deletecontact_failed) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns true, meaning use the cached contacts, when the host is not DmFollowListActivity or
     * its uid is empty. Otherwise it stores that uid in groupId as a side effect and returns
     * false, which selects the remote fetch.
     */
    private boolean checkGroupMode() {
        if (getActivity() instanceof DmFollowListActivity) {
            DmFollowListActivity activity = (DmFollowListActivity) getActivity();
            if (TextUtils.isEmpty(activity.uid)) {
                return true;
            } else {
                groupId = activity.uid;
            }
        }
        return false;
    }


    public void refreshContacts() {
        // Does nothing before onActivityCreated builds the adapter or while the fragment is not
        // added. In the remote branch loadContacts returns before any data arrives, so this
        // setItems shows the previous list and the fetch callback replaces it later.
        if (adapter != null && isAdded()) {
            loadContacts(ChatSessionManager.getInstance().getContacts());
            adapter.setItems(contacts);
        }
    }


    private void loadContacts(Map<String, FriendManager.Contact> contactMap) {
        if (checkGroupMode()) {
            // The local branch sorts by display name with String.compareTo. That order is
            // case-sensitive, so "Zoe" sorts before "adam", and every display name must be
            // non-null.
            contacts = ContactItem.fromMap(contactMap);
            Collections.sort(contacts, new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareItems((ContactItem) lhs, (ContactItem) rhs);
                }

                public int compareItems(ContactItem lhs, ContactItem rhs) {
                    String lhsName = lhs.getDisplayName();
                    String rhsName = rhs.getDisplayName();
                    return lhsName.compareTo(rhsName);
                }
            });
            if (listener != null) {
                listener.onFollowCountChanged(0, contacts.size());
            }
        } else {
            // Success and error both rebuild the list from the contactList they receive, so an
            // error still shows whatever list the fetch hands back.
            FriendManager.fetchFriendsAsync(0, groupId, new FriendManager.FriendListener() {
                @Override
                public void onSuccess(List<FriendManager.Contact> contactList) {
                    contacts = ContactItem.sortedItems(contactList);
                    adapter.setItems(contacts);
                    if (listener != null) {
                        listener.onFollowCountChanged(0, contacts.size());
                    }
                }

                @Override
                public void onError(List<FriendManager.Contact> contactList) {
                    contacts = ContactItem.sortedItems(contactList);
                    adapter.setItems(contacts);
                    if (listener != null) {
                        listener.onFollowCountChanged(0, contacts.size());
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLetterChanged(String letter) {
        // Scans sections from last to first and jumps to the first match, which is the highest
        // index holding that letter. If nothing matches, the list does not move, and any exception
        // is only logged.
        String[] sectionStrings = (String[]) adapter.getSections();
        try {
            for (int i = sectionStrings.length - 1; i > -1; i--) {
                if (sectionStrings[i].equals(letter)) {
                    listView.setSelection(adapter.getPositionForSection(i));
                    return;
                }
            }

        } catch (Exception e) {
            Log.e("setHeaderTextAndscroll", e.getMessage());
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending profile requests and clears the session helper's discriminate-friends
        // data.
        profileManager.cancelAll();
        ChatSessionManager.getInstance().createHelper().clearDiscriminateFriends();
    }

    /**
     * Resets both selection stores and check mode, redraws the rows, then slides the menu out and
     * hides it.
     */
    private void clearSelection() {
        adapter.checkedStates.clear();
        selectedUids.clear();
        adapter.checkMode = false;
        adapter.notifyDataSetChanged();
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        multiMenu.startAnimation(animation);
        multiMenu.setVisibility(View.GONE);
    }

    protected void deleteContact(final FriendManager.Contact profile) {
        String userName = profile.userId;
        // On success this only redraws the list; on failure it shows a connection-retry toast.
        UserApi.addFriend(getContext(), userName, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String userId) {
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // For request code 27, contacts are re-synced only when the result's isRelated
                // extra is true.
                case 27:
                    if (data.getBooleanExtra("isRelated", false)) {
                        syncContacts();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void syncContacts() {
        // Requests a profile subscription update with the flags false and true; the list itself is
        // not reloaded here.
        ChatMessageManager.getInstance(AppContext.getContext()).updateProfileSubscription(false, true);
    }

    public class ContactMenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_menu_cancle:
                    clearSelection();
                    break;
                case R.id.btn_menu_delall:
                    deleteContacts(selectedUids);
                    break;
                case R.id.btn_menu_selectall:
                    // Rebuilds both selection stores from scratch and marks every row that has a
                    // profile.
                    adapter.checkedStates.clear();
                    selectedUids.clear();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ContactItem profile = adapter.getItemAt(i);
                        if (profile.hasProfile()) {
                            adapter.checkedStates.put(i, true);
                            selectedUids.add(profile.profile.userId);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.btn_menu_unselectall:
                    // Inverts the selection. Rows stored as true become false and are left out of
                    // selectedUids, while unchecked or untouched rows become true and are added.
                    // For example, with rows 0 and 2 checked out of 0 to 3, rows 1 and 3 end up
                    // selected.
                    selectedUids.clear();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ContactItem profile = adapter.getItemAt(i);
                        if (profile.hasProfile()) {
                            if (adapter.checkedStates.get(i) != null && adapter.checkedStates.get(i)) {
                                adapter.checkedStates.put(i, false);
                            } else {
                                adapter.checkedStates.put(i, true);
                                selectedUids.add(profile.profile.userId);
                            }
                        }
                    }
                    Logger.logDebug("xf", "unselect all :" + adapter.checkedStates.toString() + ":" + selectedUids.toString());
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;

            }
        }
    }
}
