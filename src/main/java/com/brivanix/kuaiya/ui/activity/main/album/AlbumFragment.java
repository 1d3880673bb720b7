package com.brivanix.kuaiya.ui.activity.main.album;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseFeedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album
 */
public class AlbumFragment extends BaseFeedFragment {
    /**
     * Sent with every page request and stat record; it stays 0 until setAlbumId is called.
     */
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
        // Pages of 10 ordered by "time", starting at loadedCount. For example, with 20 items
        // loaded, the next request asks for offset 20, count 10.
        UserApi.getAlbumRecommends("time", loadedCount, 10, albumId, -1, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                JSONArray jsonArray = jsonObject.optJSONArray("files");
                loadFromJson(jsonArray, getListType());
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onLoadError();
            }
        });
    }

    /**
     * Adds albumId under "album". If put throws, the base json is returned without it.
     */
    @Override
    protected JSONObject buildStatJson(RecommendModel item) {
        JSONObject json = super.buildStatJson(item);
        try {
            json.put("album", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
