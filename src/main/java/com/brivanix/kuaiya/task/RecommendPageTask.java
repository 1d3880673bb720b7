/*
 * Loads one page of praised works through UserApi.getPraiseWorks using the request's keyword, page
 * and page size. The string response is parsed with org.json to read the "files" array and the
 * "mHasMore" flag, and Gson then maps the array's text onto a list of RecommendModel. The list and
 * flag reach the callback in a RecommendPageResult; a JSONException or a network error ends in
 * onFailure.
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

public class RecommendPageTask extends Interactor<RecommendPageTask.RecommendPageRequest, RecommendPageTask.RecommendPageResult> {


    @Override
    protected void process(RecommendPageRequest request) {
        UserApi.getPraiseWorks(request.getKeyword(), request.getPage(), request.getPageSize(), 1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A new Gson instance is built for each response and only deserialises the text of
                // the files array.
                Gson gson = new Gson();
                try {
                    JSONObject obj = new JSONObject(response);
                    // getJSONArray throws when "files" is missing, which ends in onFailure below.
                    JSONArray files = obj.getJSONArray("files");
                    // A missing flag yields false, so the caller sees this page as the last one.
                    boolean hasMore = obj.optBoolean("mHasMore", false);
                    // The anonymous TypeToken subclass keeps the generic List<RecommendModel> type
                    // at runtime, so Gson builds RecommendModel elements rather than generic maps.
                    List<RecommendModel> userlist = gson.fromJson(files.toString(), new TypeToken<List<RecommendModel>>() {
                    }.getType());
                    RecommendPageResult result = new RecommendPageResult(userlist, hasMore);
                    getCallback().onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getCallback().onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getCallback().onFailure();
            }
        });
    }


    /**
     * Holds the paging values and keyword; page and pageSize default to 0, but the only
     * constructor sets both.
     */
    public static class RecommendPageRequest implements Request2 {
        private int page = 0;
        private int pageSize = 0;
        private String keyword;

        public RecommendPageRequest(int page, int pageSize, String keyword) {
            this.page = page;
            this.pageSize = pageSize;
            this.keyword = keyword;
        }

        public int getPage() {
            return page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public String getKeyword() {
            return keyword;
        }

    }

    /**
     * Carries the mapped list and whether more pages exist, as read from "mHasMore" in the
     * response.
     */
    public static class RecommendPageResult implements Response2 {
        List<RecommendModel> recommends;
        private boolean hasMore;

        public RecommendPageResult(List<RecommendModel> recommends, boolean hasMore) {
            this.recommends = recommends;
            this.hasMore = hasMore;
        }

        public List<RecommendModel> getRecommends() {
            return recommends;
        }

        public boolean getHasMore() {
            return hasMore;
        }
    }
}
