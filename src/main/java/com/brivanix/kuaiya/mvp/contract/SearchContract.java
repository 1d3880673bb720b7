/*
 * Declares the callbacks between the search screens and their presenter. The presenter loads tags
 * and searches by tags, answering through SearchView, while recommendations go to RecommendView.
 * Both views extend MessageListener, which SearchPresenterImpl uses to report tag and search
 * failures as text.
 */
package com.brivanix.kuaiya.mvp.contract;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.mvp.view.MessageListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SearchContract {

    interface RecommendView extends MessageListener {
        void showRecommend(List<ShareFile> list, boolean hasMore);

        void showError(VolleyError error);
    }


    interface SearchView extends MessageListener {
        void showTags(JSONObject tags, JSONArray keys);

        /**
         * total is the server's overall hit count, tag0 is handed back from the search call, and
         * SearchPresenterImpl may pass results as null.
         */
        void showResults(String tag0, List<DmSearchBean> results, long total);
    }


    interface SearchPresenter {

        void loadTags();

        void search(String tag0, String tag1, String tag2, String tag3, int type, int page);
    }
}
