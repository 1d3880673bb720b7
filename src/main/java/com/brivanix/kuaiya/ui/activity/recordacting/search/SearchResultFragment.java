/*
 * Search results list that the activity drives through setQuery, which fetches at once for each
 * new query. An empty query empties the list without a request. Responses and errors are ignored
 * when the query has changed since their request was sent, so only the newest search reaches the
 * list. Hiding the fragment detaches the player, and showing it again marks the next fetch as a
 * refresh.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.search;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.recordacting.base.BaseClipListFragment;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchResultFragment extends BaseClipListFragment {
    private String query = "";
    /**
     * The query of the most recently sent request; the callbacks compare it with query to tell
     * whether their results are still current.
     */
    private String requestedQuery;

    public void setQuery(String query) {
        this.query = query;
        fetchData();
    }

    @Override
    protected void fetchData() {
        if (TextUtils.isEmpty(query)) {
            // The data list is emptied in place, and an empty page is then passed through
            // appendData instead of sending any request.
            adapter.getData().clear();
            appendData(new ArrayList<VideoClipDetails>());
        } else {
            requestedQuery = query;
            // A refresh restarts paging at offset 0; otherwise the current loadedCount is used as
            // the offset for the next page.
            if (refreshing) {
                loadedCount = 0;
            }

            UserApi.getActingMaterials(-1, query, loadedCount, getPageSize(), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray data) {
                    // ignore results of a query that has since changed
                    if (requestedQuery.equals(query)) {
                        ArrayList<VideoClipDetails> clips = VideoClipDetails.parseList(data);
                        appendData(clips);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Same staleness check for failures: typing "ab" after "a" means the "a"
                    // request's response or error arrives while query is "ab" and is dropped.
                    if (requestedQuery.equals(query)) {
                        onLoadError();
                    }
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            player.detach();
            AppContextHolder.onPause(getContext());
        } else {
            // Setting refreshing makes the next fetchData restart at offset 0.
            refreshing = true;
        }
    }
}
