/*
 * Drives the search and recommendation screens. Each method asks MediaRemote for JSON and, when
 * Volley answers, converts the response and hands it to the view. The constructor used decides
 * which view field is set and leaves the other null, so call loadRecommend only on a presenter
 * built with a RecommendView, and loadTags or search only on one built with a SearchView.
 */
package com.brivanix.kuaiya.mvp.presenter;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.mvp.contract.SearchContract;
import com.brivanix.kuaiya.mvp.remote.MediaRemote;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPresenterImpl implements SearchContract.SearchPresenter {
    public SearchPresenterImpl(Context context, SearchContract.SearchView view) {
        searchView = view;
        remote = new MediaRemote(context);
    }

    private SearchContract.SearchView searchView;
    private MediaRemote remote;

    public SearchPresenterImpl(Context context, SearchContract.RecommendView view) {
        recommendView = view;
        remote = new MediaRemote(context);
    }

    private SearchContract.RecommendView recommendView;

    /**
     * offset is passed straight to the server. hasMore is false when its key is missing, and
     * ShareFile.parseList reads the items from the whole response.
     */
    public void loadRecommend(int offset) {
        remote.loadRecommend(offset, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                boolean hasMore = jsonObject.optBoolean("hasMore");
                List<ShareFile> files = ShareFile.parseList(jsonObject);
                recommendView.showRecommend(files, hasMore);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                recommendView.showError(volleyError);
            }
        });
    }

    @Override
    public void loadTags() {
        remote.loadTags(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Collects the response's top-level keys so the view gets both the tag object and
                // a list of its keys. For example, {"a":..,"b":..} gives the keys a and b, in the
                // order the JSONObject iterates them.
                JSONArray keys = new JSONArray();
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.put(key);
                }

                searchView.showTags(jsonObject, keys);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                searchView.onMessage(volleyError.toString());
            }
        });
    }

    @Override
    public void search(final String tag0, String tag1, String tag2, String tag3, int type, int cur) {
        remote.searchFiles(tag1, tag2, tag3, type, cur, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Gson gson = new Gson();
                JSONArray files = jsonObject.optJSONArray("data");
                long total = jsonObject.optLong("total");
                // This stays null when data is absent or Gson fails to parse it, so the view must
                // accept a null list. total is 0 when its key is missing.
                List<DmSearchBean> searchFileList = null;
                if (files != null) {
                    try {
                        searchFileList = gson.fromJson(files.toString(),
                                new TypeToken<ArrayList<DmSearchBean>>() {
                                }.getType());
                    } catch (Exception e) {
                    }
                }

                searchView.showResults(tag0, searchFileList, total);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                searchView.onMessage(volleyError.toString());
            }
        });
    }
}
