/*
 * Shows a paged list of a user's fans in a DmRecyclerView wrapped by a LoadingWrapperAdapter.
 * setupList builds the adapter chain and loads the first page; the wrapper's load-more and retry
 * hooks call loadFans again. Each successful response advances offset by ten, appends the parsed
 * contacts and shows the end marker once the server-reported size is reached or an empty page
 * arrives. The total is also reported to the optional FansCountListener, and taps on buttons
 * inside rows either call UserApi.addFriend or open a chat or a profile.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.adpt.FollowContactAdapter;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.ui.view.recyclerview.LoadingWrapperAdapter;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansListFragment extends Fragment {

    private DmRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingWrapperAdapter recyclerAdapter;
    private FollowContactAdapter fansAdapter;
    private ProfileManager profileManager;
    private DmFansListActivity activity;
    private Bundle extraBundle;
    /**
     * Start index of the next page; it begins at 0 and grows by 10 on every successful response,
     * so each load requests the page after the last one received.
     */
    private int offset;
    private View emptyView;
    private DmFansListActivity.FansCountListener callback;
    /**
     * Set in onDestroy; both network callbacks check it so responses that arrive later do not
     * touch the adapters or views.
     */
    private boolean destroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_fans_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (DmRecyclerView) view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setupList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    private void setupList() {
        profileManager = new ProfileManager(null);
        fansAdapter = new FollowContactAdapter(getActivity(), profileManager, itemClickListener);
        recyclerAdapter = new LoadingWrapperAdapter(getActivity(), fansAdapter);
        recyclerView.setAdapter(recyclerAdapter);
        // The loads below read activity.uid, so they rely on the host being a DmFansListActivity.
        if (getActivity() instanceof DmFansListActivity) {
            activity = (DmFansListActivity) getActivity();
        }
        recyclerAdapter.setLoadMoreListener(new LoadingWrapperAdapter.LoadMoreListener() {
            @Override
            public void onRetry() {
                loadFans(activity.uid);
            }

            @Override
            public void onLoadMore() {
                loadFans(activity.uid);
            }
        });
        // The first page is requested as soon as the list is wired; later pages come only from the
        // wrapper's load-more or retry callbacks.
        loadFans(activity.uid);
    }

    public void setCallback(DmFansListActivity.FansCountListener callback) {
        this.callback = callback;
    }

    private void loadFans(String uid) {
        // An empty uid falls back to the logged-in user; with no logged-in user, no request is
        // sent.
        if (TextUtils.isEmpty(uid)) {
            LoginUser user = UserSession.getInstance().loadCurrentUser();
            if (user == null) {
                return;
            }
            uid = user.userId;
        }
        // Pages are ten entries; for example, with offset 20 the query asks for offset=20 and
        // limit=10.
        String reqUrl = ApiUrls.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", offset, 10, uid, "1", 2);
        String url = ApiUrls.buildUrl(reqUrl);

        RequestQueue queue = RequestQueues.get(AppContext.context);
        HeaderJsonObjectRequest req = new HeaderJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logInfo("gq", response.toString());
                if (destroyed) {
                    return;
                }
                // The offset advances even when the page turns out empty.
                offset += 10;
                int size = response.optInt("size");
                if (callback != null){
                    callback.onFansCountChanged(1, size);
                }
                JSONArray array = response.optJSONArray("fuids");
                // The empty view is updated only on this path, so it appears only when an empty
                // page arrives while the adapter holds no fans.
                if (array == null || array.length() <= 0) {
                    updateEmptyView();
                    recyclerAdapter.showEnd();
                } else {
                    List<FriendManager.Contact> users = new ArrayList<>();
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject user = array.getJSONObject(i);
                            users.add(parseUser(user));
                        }
                        fansAdapter.addData(users);
                        recyclerAdapter.notifyDataSetChanged();
                        // For example, with size 25, pages of 10, 10 and 5 bring the data count to
                        // 25, and the end marker is shown after the third page.
                        if (fansAdapter.getData().size() >= size) {
                            recyclerAdapter.showEnd();
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo("gq", error.toString());
                if (destroyed) {
                    return;
                }
                // The offset is not advanced on failure, so a retry asks for the same page again.
                recyclerAdapter.showRetry();
            }
        });
        // The request is tagged with the fragment's tag, may be served from Volley's cache, and
        // carries the headers from NetworkHelper.
        req.setTag(getTag());
        req.setShouldCache(true);
        req.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));

        queue.add(req);
    }

    private void updateEmptyView() {
        if (fansAdapter.getDataCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a Contact from one fans entry and derives remarkFlag by comparing it with the copy
     * cached in ChatSessionManager under the same user id.
     */
    private FriendManager.Contact parseUser(JSONObject obj) throws JSONException {
        FriendManager.Contact user = new FriendManager.Contact();
        user.userId = obj.optString("u");
        user.remark = obj.optString("m");
        user.profileVersion = obj.optLong("pver");
        user.recvTime = obj.optLong("recv");
        user.fullName = obj.optString("fname");
        user.userRole = obj.optInt("role");
        user.relation = obj.optInt("r");
        user.friendFlag = obj.optInt("f");
        FriendManager.Contact old = (FriendManager.Contact) ChatSessionManager.getInstance().getContacts().get(user.userId);
        // A user not yet cached gets flag 0; otherwise a newer receive time sets 1 (for example,
        // cached 100 against incoming 150), and an equal or older one keeps the cached flag.
        if (old == null) {
            user.remarkFlag = 0;
        } else {
            user.remarkFlag = old.recvTime < user.recvTime ? 1 : old.remarkFlag;
        }

        Object value;
        String nickname = "";
        // Only a string value under "n" is taken as the nickname; a missing, non-string or empty
        // value falls back to the user id.
        if (obj.has("n")) {
            value = obj.get("n");
            if (value instanceof String) {
                nickname = String.valueOf(value);
            }
        }

        user.nickname = TextUtils.isEmpty(nickname) ? user.userId : nickname;
        return user;
    }

    /**
     * childId 2 goes to deleteFriend. childId 1 opens ChatActivity when extraBundle is set,
     * clearing activities above it and finishing the host; otherwise it opens the profile with the
     * contact's role.
     */
    private ItemChildListener itemClickListener = new ItemChildListener() {
        @Override
        public void onItemChildClick(int position, int childId, View childView) {
            final FriendManager.Contact contact = fansAdapter.getItem(position);

            if (childId == 2) {
                deleteFriend(contact);
            } else if (childId == 1) {
                if (extraBundle != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                    intent.putExtra("extra_bundle", extraBundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("userId", contact.userId);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    FriendManager.Contact user = fansAdapter.getItem(position);
                    Intent intent = ProfileIntents.createProfileIntent(getActivity(), user.userId, user.userRole);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Calls UserApi.addFriend with the contact's id; on success both the inner and the wrapping
     * adapter redraw, and on failure a connection-error toast is shown.
     */
    protected void deleteFriend(FriendManager.Contact contact) {
        String userId = contact.userId;
        UserApi.addFriend(getContext(), userId, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fansAdapter.notifyDataSetChanged();
                        recyclerAdapter.notifyDataSetChanged();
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
