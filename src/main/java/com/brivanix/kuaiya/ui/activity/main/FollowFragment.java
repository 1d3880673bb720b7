/*
 * Loads an activity feed from UserApi.getActivities page by page, sending loadedCount and a server
 * cursor, and appends each entry's resource to the base list after giving it a view type.
 * onBeforeRefresh resets the cursor, and any non-zero cursor in a reply replaces it. A chat
 * connection listener is added in initAndLoad and removed in onDestroy. It clears the list on
 * onRefresh and reloads on every connection change, with both actions posted through the base
 * handler.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.HomeDataModel;
import com.brivanix.kuaiya.data.TypedData;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseFeedFragment;
import com.brivanix.library.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注页面
 */

public class FollowFragment extends BaseFeedFragment {
    /**
     * Server paging cursor. It is 0 on the first load and after onBeforeRefresh.
     */
    private int cursor = 0;
    private ChatMessageManager.OnConnectionListener connectionListener;

    @Override
    protected void initAndLoad() {
        super.initAndLoad();

        connectionListener = new ChatMessageManager.OnConnectionListener() {
            @Override
            public void onRefresh() {
                // Both callbacks post their work to handler rather than changing the list inside
                // the listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearData();
                        loadMoreWrapper.notifyDataSetChanged();
                        setNoDataVisible(true);
                    }
                });
            }

            @Override
            public void onConnectionChanged(boolean connected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the load as a refresh, so the stored first-item id and the
                        // TypedData event below are sent even when items are already loaded.
                        refreshing = true;
                        requestData();
                    }
                });
            }
        };
        ChatMessageManager.getInstance(getActivity()).addConnectionListener(connectionListener);
    }

    @Override
    protected String getPageAction() {
        return "订阅";
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.follow_image_network);
        // API 24 and later use the overload that takes flags; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noDataText.setText(Html.fromHtml(getString(R.string.leya_no_data),
                    Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            noDataText.setText(Html.fromHtml(getString(R.string.leya_no_data)));
        }
    }

    @Override
    protected void onBeforeRefresh() {
        cursor = 0;
    }

    @Override
    protected void fetchData() {
        UserApi.getActivities(loadedCount, cursor, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray json = jsonObject.getJSONArray("act");
                        int newCursor = jsonObject.optInt("cursor");
                        // A zero or missing cursor keeps the previous value, since optInt returns
                        // 0 for a missing key.
                        if (newCursor != 0) {
                            cursor = newCursor;
                        }
                        List<HomeDataModel> feeds = gson.fromJson(json.toString(), new TypeToken<List<HomeDataModel>>() {
                        }.getType());
                        // On a first or refreshing load with a non-empty reply, the first item's
                        // homeId is saved under qj_last_subscribe_num and a TypedData(3) event is
                        // posted on EventBus.
                        if ((loadedCount == 0 || refreshing) && !feeds.isEmpty()) {
                            PreferenceUtils.put(getActivity(), null, "qj_last_subscribe_num", feeds.get(0).homeId);
                            TypedData typedData = new TypedData(3);
                            EventBus.getDefault().post(typedData);
                        }
                        List feedsList = new ArrayList<>();
                        for (HomeDataModel homeDataModel : feeds) {
                            // Resource type 0 becomes view type 2 and type 1 becomes view type 5.
                            // Any other type keeps its existing view type. Only the resource, not
                            // the wrapping model, is added to the list.
                            if (homeDataModel.resource.type == 0) {
                                homeDataModel.resource.setViewType(2);
                            } else if (homeDataModel.resource.type == 1) {
                                homeDataModel.resource.setViewType(5);
                            }
                            feedsList.add(homeDataModel.resource);
                        }

                        appendData(feedsList);
                        // Returning here keeps a successful parse from reaching onLoadError below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty or unreadable answer ends the load like a failed one.
                onLoadError();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addConnectionListener call in initAndLoad.
        ChatMessageManager.getInstance(getActivity()).removeConnectionListener(connectionListener);
    }

}
