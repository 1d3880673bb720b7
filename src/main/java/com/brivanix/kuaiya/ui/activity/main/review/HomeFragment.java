/*
 * Home feed that pages through UserApi.getFeeds using the shared FeedRequestHelper counters and
 * shows every item as a review card. After each successful page it places a hot user row. The user
 * list is fetched from the albums call until it is cached, and the cached array is reused after
 * that. Listeners registered on ChatMessageManager re-run the user row step whenever data or the
 * connection changes. onDestroy removes those listeners and resets the shared helper.
 */
package com.brivanix.kuaiya.ui.activity.main.review;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.VideoGroup;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.helper.FeedRequestHelper;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseFeedFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFeedFragment {
    private JSONArray userList;
    private ChatMessageManager.OnDataChangedListener loginListener;
    private ChatMessageManager.OnConnectionListener followListener;

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.content_image_network);
    }

    @Override
    protected void initAndLoad() {
        super.initAndLoad();
        registerLoginListener();
        registerFollowListener();
    }

    @Override
    protected String getPageAction() {
        return "首页";
    }

    @Override
    protected void fetchData() {
        // Same counter pattern as DiscoverFragment: they advance only on success.
        final FeedRequestHelper helper = FeedRequestHelper.getInstance();
        helper.startRequest();
        UserApi.getFeeds(helper.getP(), helper.getP2(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                helper.onRequestSuccess();
                List<ViewTypeItem> list = new ArrayList<>();
                JSONArray data = jsonObject.optJSONArray("data");
                Gson gson = new Gson();
                // Every element is shown as view type 0 (ReviewHolder). A missing "data" gives an
                // empty page.
                for (int i = 0; data != null && i < data.length(); i++) {
                    RecommendModel recommendModel = gson.fromJson(data.optJSONObject(i).toString(), RecommendModel.class);
                    recommendModel.setViewType(0);
                    list.add(recommendModel);
                }
                appendData(list);
                // After new items are appended, the hot user row is placed again, so its index is
                // worked out against the current list.
                if (userList == null) {
                    loadTopUsers();
                } else {
                    showUserList(userList);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onLoadError();
            }
        });
    }

    private void loadTopUsers() {
        // The discover data (banners "bs", hot users "us") comes from the albums call.
        UserApi.getAlbums(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // optJSONArray returns null when "us" is missing, which keeps userList null so the
                // next page or refresh asks again.
                userList = jsonObject.optJSONArray("us");
                showUserList(userList);
            }
        }, null);
    }

    /**
     * Does nothing until users are cached and the feed has items, nor with fewer than the 3 users
     * the row shows. Any earlier row with view type 3
     * is removed so only one remains. The new row goes at index 2, or at the end when there are
     * fewer than two items. For example, 1 item gives index 1 and 5 items give index 2.
     */
    private void showUserList(JSONArray jsonArray) {
        if (userList == null || adapter.isEmpty()) {
            return;
        }
        ArrayList<UserPlaceBean> placeBeans = UserPlaceBean.parseList(jsonArray);
        if (placeBeans.size() < 3) {
            return;
        }
        VideoGroup userGroup = new VideoGroup();
        userGroup.addItems(placeBeans);
        // findHotUserPosition returns -1 when no hot user row exists yet.
        final int position = findHotUserPosition();
        adapter.removeItemAt(position);
        int index = adapter.getData().size() < 2 ? adapter.getData().size() : 2;
        adapter.addItem(userGroup, index);
    }

    /**
     * Linear scan that returns the index of the first row with view type 3, or -1.
     */
    private int findHotUserPosition() {
        List<ViewTypeItem> items = adapter.getData();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getViewType() == 3) {
                return i;
            }
        }
        return -1;
    }

    private void registerLoginListener() {
        loginListener = new ChatMessageManager.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                // The notify calls and refreshData both post to recyclerView, so the full refresh
                // runs before the user row is placed again.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreWrapper.notifyDataSetChanged();
                        adapter.notifyDataSetChanged();
                    }
                });
                refreshData();
            }
        };
        ChatMessageManager.getInstance(getActivity()).addDataListener(loginListener);
    }

    private void registerFollowListener() {
        followListener = new ChatMessageManager.OnConnectionListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onConnectionChanged(boolean connected) {
                // Any connection change, whether connected is true or false, re-runs the user row
                // step.
                refreshData();
            }
        };
        ChatMessageManager.getInstance(getActivity()).addConnectionListener(followListener);
    }

    private void refreshData() {
        // Posting to the recyclerView makes the adapter change run on its UI thread, whichever
        // thread the listener fires on.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (userList == null) {
                    loadTopUsers();
                } else {
                    showUserList(userList);
                }
            }
        });
    }

    /**
     * Removes the same listener instances that were added, then resets the shared counter p2.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatMessageManager.getInstance(getActivity()).removeConnectionListener(followListener);
        ChatMessageManager.getInstance(getActivity()).removeDataListener(loginListener);
        FeedRequestHelper.getInstance().exit();
    }
}
