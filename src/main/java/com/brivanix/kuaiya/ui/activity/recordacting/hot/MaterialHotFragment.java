/*
 * Loads the hot clip list page by page, using the base list's loaded count and page size, and
 * appends the parsed clips or reports a load error.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.hot;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.recordacting.base.BaseClipListFragment;

import org.json.JSONObject;

public class MaterialHotFragment extends BaseClipListFragment {

    @Override
    protected void fetchData() {
        UserApi.getHotActingMaterials(loadedCount, getPageSize(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike the category feed, the reply is an object with the clips in its "files"
                // array; optJSONArray gives null when that key is absent, and parseList receives
                // that null.
                appendData(VideoClipDetails.parseList(response.optJSONArray("files")));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError();
            }
        });
    }
}
