/*
 * Paged list of the videos a user praised. initViews copies the target user and both flags from
 * PraiseActivity. fetchData asks UserApi for the next page, parses its files array into
 * RecommendModel items and shows the no-more footer when the server reports no further pages. The
 * empty view depends on the self and gender flags, and tapping a cover opens the video detail.
 */
package com.brivanix.kuaiya.ui.activity.profile.praise.list;

import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PraiseListFragment extends BaseListFragment<RecommendModel> {

    private String userId;
    private boolean isMe;
    private boolean isMale;

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        // The current user gets the mine image and text; for others the image is the them variant
        // and the text is his or her wording, chosen by isMale.
        noDataIcon.setImageResource(isMe ? R.drawable.content_image_mine_applause : R.drawable.content_image_them_applause);
        noDataText.setText(isMe ? R.string.my_praise_empty : (isMale ? R.string.his_praise_empty : R.string.her_praise_empty));
    }

    @Override
    protected void initViews() {
        PraiseActivity activity = (PraiseActivity) getActivity();
        userId = activity.getTargetUserId();
        isMe = activity.isMe();
        isMale = activity.isMale();
    }

    @Override
    protected void fetchData() {
        // The offset is loadedCount and the size is getPageSize(), so each call asks for the page
        // right after the items already shown.
        UserApi.getPraiseWorks(userId, loadedCount, getPageSize(), 0, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean hasMore = false;
                // Responses that arrive after the fragment is detached, or with an empty body, are
                // dropped without touching the list or the load-more state.
                if (isAdded() && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONArray jsonArray = object.getJSONArray("files");
                        // A missing flag counts as no more pages.
                        hasMore = object.optBoolean("mHasMore", false);
                        loadFromJson(jsonArray, new TypeToken<ArrayList<RecommendModel>>() {
                        }.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also reached when parsing threw, since hasMore then stays false, so a
                    // malformed page shows the no-more footer.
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

    @Override
    protected HeaderFooterAdapter<RecommendModel> createAdapter() {
        return new PraiseAdapter(getActivity(), new ItemChildListener() {
            @Override
            public void onItemChildClick(int position, int action, View view) {
                RecommendModel model = adapter.getItem(position);
                switch (action) {
                    // 0: the video cover was clicked
                    case 0:
                        VideoDetailActivity.start(getActivity(), model, false);
                        break;
                    default:
                        break;
                }
            }
        }, requestManager);
    }
}
