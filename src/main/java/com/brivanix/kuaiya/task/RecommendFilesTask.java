/*
 * Requests one page of album recommends through UserApi.getAlbumRecommends and returns the raw
 * "files" JSON array without parsing it. RequestMonitor is told when the request starts and again
 * when it ends, on either outcome, so its start and finish calls stay paired. A Volley error is
 * reported through onFailure.
 */
package com.brivanix.kuaiya.task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.monitor.RequestMonitor;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.library.async.Interactor;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFilesTask extends Interactor<RecommendFilesTask.RecommendFilesRequest, RecommendFilesTask.RecommendFilesResult> {
    @Override
    protected void process(RecommendFilesRequest request) {
        final RequestMonitor helper = RequestMonitor.getInstance();
        // onRequestFinish is called on both the success path and the error path below.
        helper.onRequestStart();
        // Only the page varies between calls; the other arguments, including the page size of 30
        // and 0L, are fixed.
        UserApi.getAlbumRecommends("recm", request.getPage(), 30, 0L, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                helper.onRequestFinish();
                // optJSONArray returns null when "files" is absent or not an array, so the result
                // can hold null while onSuccess is still called.
                JSONArray array = response.optJSONArray("files");
                RecommendFilesResult result = new RecommendFilesResult(array);
                getCallback().onSuccess(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                helper.onRequestFinish();
                /**
                 * 这里 如果 获取失败 reject
                 */
                getCallback().onFailure();
            }
        });
    }


    public static class RecommendFilesResult implements Response2 {
        private JSONArray files;

        public RecommendFilesResult(JSONArray files) {
            this.files = files;
        }

        public JSONArray getFiles() {
            return files;
        }
    }


    public static class RecommendFilesRequest implements Request2 {
        private int page = 0;

        public int getPage() {
            return page;
        }

        public RecommendFilesRequest(int page) {
            this.page = page;
        }
    }
}
