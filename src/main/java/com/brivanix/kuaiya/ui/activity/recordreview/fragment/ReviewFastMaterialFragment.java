/*
 * Shows a paged list of quick-record materials from the server, where each item can be cropped or
 * previewed inline. The inherited list logic calls fetchData, which sends a GET through
 * requestPage with the current pageOffset. On success the offset advances and the parsed ShareFile
 * list is appended; on failure onLoadError is called. The adapter built in createAdapter shares
 * the inherited player manager, and the item listener drives both that player and an analytics
 * event.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.fragment;

import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseRecommendFragment;
import com.brivanix.kuaiya.ui.activity.recordreview.adapter.SelectVideoAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropLauncher;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.library.context.AppContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFastMaterialFragment extends BaseRecommendFragment<ShareFile> {

    /**
     * Page counter sent as the offset query value. It starts at 0 and rises by one only after a
     * page arrives, so a failed request is retried with the same offset.
     */
    int pageOffset = 0;

    @Override
    protected HeaderFooterAdapter<ShareFile> createAdapter() {
        SelectVideoAdapter adapter = new SelectVideoAdapter(getActivity(), itemListener);
        adapter.setPlayerHost(playerManager);
        return adapter;
    }

    @Override
    protected void fetchData() {
        requestPage(pageOffset, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Advanced before parsing so the next fetch asks for the following page: offset 0,
                // then 1, then 2.
                pageOffset++;
                List<ShareFile> list = ShareFile.parseList(response);
                appendData(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError();
            }
        });
    }

    private ItemChildListener itemListener = new ItemChildListener() {
        @Override
        public void onItemChildClick(int pos, int id, View view) {
            ShareFile file = (ShareFile) adapter.getItem(pos);
            // Child id 1 starts the crop flow for the item, then records an event whose memo is a
            // JSON string of the item's name, id and action. A JSONException only prints its
            // trace, after cropping has already started.
            if (id == 1) {
                CropLauncher.launchFromItem(file, getActivity());
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", file.name);
                    jsonObject.put("id", file.fileId);
                    jsonObject.put("action", "快速录制");
                    EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0018", jsonObject.toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(id == 2){
                // The wrapper is refreshed before the player is pointed at this position and
                // tagged with the NormalViewHolder source id, so rows rebind around the new
                // preview.
                loadMoreWrapper.notifyDataSetChanged();
                playerManager.setSource(pos,"NormalViewHolder");
                playerManager.play(file.url);
            }
        }
    };

    public void requestPage(int offset, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The offset is formatted into the path and buildUrl then completes the URL. The request
        // carries the app's standard headers and goes on the shared queue, so both listeners run
        // later and asynchronously.
        String url = ApiUrls.format("/v8/recommend/fastrec?offset=%d", offset);
        url = ApiUrls.buildUrl(url);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }


}
