/*
 * Calls UserApi.getRecommendsByType with the request's keyword, page and page size plus a fixed 1.
 * The response string is parsed to get the "files" array, which Gson maps into RecommendModel
 * entries, and these are returned with the "mHasMore" flag in a RecommendSearchResult. A missing
 * "files" key or malformed JSON is caught as JSONException and reported through onFailure, as is
 * any network error.
 */
package com.brivanix.kuaiya.task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.library.async.Interactor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a page of one user's acting works (the keyword is the user id) as RecommendModel entries,
 * together with a hasMore flag.
 */
public class RecommendSearchTask extends Interactor<RecommendSearchTask.RecommendSearchRequest, RecommendSearchTask.RecommendSearchResult> {


    @Override
    protected void process(RecommendSearchRequest request) {
        // page and pageSize are read directly as fields of the nested request class, which only
        // has a getter for the keyword.
        UserApi.getRecommendsByType(request.getKeyword(), request.page, request.pageSize, 1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray files = obj.getJSONArray("files");
                    // An absent "mHasMore" gives false, so callers stop paging when the server
                    // omits it.
                    boolean hasMore = obj.optBoolean("mHasMore", false);
                    // Gson maps the array's text using the generic list type captured by the
                    // TypeToken subclass.
                    List<RecommendModel> userlist = gson.fromJson(files.toString(), new TypeToken<List<RecommendModel>>() {
                    }.getType());
                    RecommendSearchResult result = new RecommendSearchResult(userlist, hasMore);
                    getCallback().onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getCallback().onFailure();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                 * here if net failed ,reject it
                 */
                getCallback().onFailure();
            }
        });

    }


    public static class RecommendSearchResult implements Response2 {
        private boolean hasMore;

        private List<RecommendModel> recommends;

        public RecommendSearchResult(List<RecommendModel> recommends, boolean hasMore) {
            this.recommends = recommends;
            this.hasMore = hasMore;
        }

        public boolean getHasMore() {
            return hasMore;
        }

        public List<RecommendModel> getRecommends() {
            return recommends;
        }
    }

    /**
     * page and pageSize have no getters; only process in the outer class reads them, which Java
     * allows for private fields of a nested class.
     */
    public static class RecommendSearchRequest implements Request2 {
        private int page = 0;
        private int pageSize = 0;
        private String keyword;

        public RecommendSearchRequest(int page, int pageSize, String keyword) {
            this.page = page;
            this.pageSize = pageSize;
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }
    }
}
