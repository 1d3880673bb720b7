/*
 * Loads the clips of one category, one page at a time. The category id comes from the fragment
 * arguments before the base class starts loading. Each request sends the count already loaded and
 * the page size, then appends the parsed clips on success or reports a load error.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.category;

import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.recordacting.base.BaseClipListFragment;

import org.json.JSONArray;

public class CategoryFragment extends BaseClipListFragment {

    private int categoryId = -1;

    @Override
    protected void initAndLoad() {
        Bundle args = getArguments();
        if (args != null) {
            // The id is read before super.initAndLoad runs, so it is set before the base class
            // begins loading. It stays -1 when there are no arguments or no such key.
            categoryId = args.getInt("extra_category", -1);
        }
        super.initAndLoad();
    }

    @Override
    protected void fetchData() {
        UserApi.getActingMaterials(categoryId, "", loadedCount, getPageSize(),
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                appendData(VideoClipDetails.parseList(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError();
            }
        });
    }
}
