/*
 * Shows the videos of one album as a paged feed. Each fetch asks UserApi.getAlbumRecommends for
 * ten items ordered by "time" for albumId, makes every "files" entry a view type 0 RecommendModel
 * and appends them. buildStatJson adds the album id to the base stats object. albumId is 0 until
 * setAlbumId is called.
 */
package com.brivanix.kuaiya.ui.activity.main.album;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseFeedFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album
 */
public class AlbumFragment extends BaseFeedFragment {
    private long albumId;

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    @Override
    protected String getPageAction() {
        return "专辑";
    }

    @Override
    protected void fetchData() {
        fetchAlbums();
    }

    private void fetchAlbums() {
        // Passes the base-class loadedCount together with a page size of 10 and albumId.
        UserApi.getAlbumRecommends("time", loadedCount, 10, albumId, -1, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // Each item is a review card (view type 0), which is what makes it playable.
                JSONArray jsonArray = jsonObject.optJSONArray("files");
                List<ViewTypeItem> list = new ArrayList<>();
                // When "files" is missing the loop does not run, and an empty list is appended.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    RecommendModel model = new Gson().fromJson(jsonArray.optJSONObject(i).toString(), RecommendModel.class);
                    model.setViewType(0);
                    list.add(model);
                }
                appendData(list);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onLoadError();
            }
        });
    }

    @Override
    protected JSONObject buildStatJson(RecommendModel item) {
        // Adds to the base class's stats object rather than replacing it. If put throws, the error
        // is printed and the object is returned without the "album" field.
        JSONObject json = super.buildStatJson(item);
        try {
            json.put("album", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
