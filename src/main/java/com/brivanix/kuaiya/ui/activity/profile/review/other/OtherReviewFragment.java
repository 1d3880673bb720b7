/*
 * Lists another user's videos page by page. The arguments supply the user id. fetchData requests
 * the next page starting at loadedCount, using the base class's page size. It parses the "files"
 * array into RecommendModel items and marks the end of the list when the server reports no more.
 * Clicks on a card come back through the ItemChildListener, which opens the video detail or shares
 * the video depending on the child type. A page is requested only while the user session is logged
 * in.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.UserSession;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他人的某类型的视频列表
 */
public class OtherReviewFragment extends BaseListFragment<RecommendModel> {

    private String userId;

    @Override
    protected void initAndLoad() {
        Bundle bundle = getArguments();
        // Requires arguments containing "userId", as OtherReviewActivity supplies. The id is read
        // before calling super so that a load started from the base class sends the right id.
        userId = bundle.getString("userId");
        super.initAndLoad();
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.others_image_network);
        noDataText.setText(R.string.hc_user_no_data);
    }

    @Override
    protected HeaderFooterAdapter<RecommendModel> createAdapter() {
        return new OtherReviewAdapter(getActivity(), new ItemChildListener() {
            @Override
            public void onItemChildClick(final int position, int childType, View view) {
                RecommendModel data = adapter.getItem(position);
                // Child type 0 opens the detail screen for the tapped item. Type 2 shares it, but
                // only when the item is non-null. Any other type is ignored.
                switch (childType) {
                    case 0:
                        VideoDetailActivity.start(getActivity(), data, false);
                        break;
                    case 2:
                        if (data != null)
                            VideoActions.share(getActivity(), data, 3);
                        break;
                    default:
                        break;
                }
            }
        }, requestManager);
    }

    @Override
    protected void fetchData() {
        // Passing false means a logged-out user gets no login prompt and no error callback; the
        // request is simply not sent.
        if (checkLogin(false)) {
            UserApi.getRecommendsByType(userId, loadedCount, getPageSize(), 0, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // isAdded skips responses that arrive after the fragment is detached. An empty
                    // body is dropped without calling onLoadError.
                    if (isAdded() && !TextUtils.isEmpty(response)) {
                        // hasMore stays false if parsing fails. For example, a response without
                        // "files" throws before "mHasMore" is read, so the list is marked as
                        // having no more items.
                        boolean hasMore = false;
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray jsonArray = json.getJSONArray("files");
                            hasMore = json.optBoolean("mHasMore", false);
                            loadFromJson(jsonArray, new TypeToken<ArrayList<RecommendModel>>() {
                            }.getType());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //没有更多数据
                        if (!hasMore) {
                            loadMoreWrapper.showNoMore();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onLoadError();
                }
            });
        }
    }

    /**
     * Returns true when logged in. When logged out and showLogin is true, it also launches the
     * login screen with the "login" and "isFinish" extras set.
     */
    public boolean checkLogin(boolean showLogin) {
        UserSession session = UserSession.getInstance();
        boolean notLoggedIn = session.isNotLoggedIn();
        if (notLoggedIn && showLogin) {
            Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            intent.putExtra("isFinish", true);
            startActivity(intent);
        }
        return !notLoggedIn;
    }
}
