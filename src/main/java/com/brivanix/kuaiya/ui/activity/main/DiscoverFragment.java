/*
 * Loads the recommend feed one page at a time. Each fetch reads the counters from the shared
 * FeedRequestHelper and calls UserApi.getOverseaFeeds. On success it parses the "data" array into
 * rows and passes them to appendData; on failure it calls onLoadError. While refreshing, it also
 * requests the albums data and rebuilds the banner header from its "bs" array. Parsing turns a
 * type 1 entry into a VideoPair of two models and any other type into a single RecommendModel.
 * onDestroy resets the helper, which HomeFragment also uses.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.VideoPair;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.helper.FeedRequestHelper;
import com.brivanix.kuaiya.mvp.bean.TitledLink;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.main.feed.BaseFeedFragment;
import com.brivanix.kuaiya.ui.view.banners.BannerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends BaseFeedFragment {

    @Override
    protected void fetchData() {
        // The banner is reloaded only while the base-class refreshing flag is set, so fetches that
        // load more pages keep the current header.
        if (refreshing) {
            loadBanner();
        }
        // The shared FeedRequestHelper supplies the counters p and p2. They advance only on
        // success, so a failed request leaves them as they were.
        final FeedRequestHelper helper = FeedRequestHelper.getInstance();
        helper.startRequest();
        UserApi.getOverseaFeeds(helper.getP(), helper.getP2(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                helper.onRequestSuccess();
                // optJSONArray returns null when "data" is missing or is not an array, and the
                // page then appends an empty list instead of failing.
                JSONArray data = jsonObject.optJSONArray("data");
                List<ViewTypeItem> list = new ArrayList<>();
                if (data != null) {
                    list = parseRecommendList(data);
                }
                appendData(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onLoadError();
            }
        });
    }

    @Override
    protected String getPageAction() {
        return "首页";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared counter p2; HomeFragment does the same.
        FeedRequestHelper.getInstance().exit();
    }

    /**
     * Gson type for a single RecommendModel, used to parse the object form of "files" in non-pair
     * entries.
     */
    private Type getRecommendType() {

        return new TypeToken<RecommendModel>() {
        }.getType();
    }

    /**
     * Walks the entries in order. An entry whose fields cannot be read, such as one with no int
     * "type" or a "files" of the wrong JSON shape, throws JSONException. That entry is skipped and
     * the remaining entries are still parsed.
     */
    private List<ViewTypeItem> parseRecommendList(JSONArray jsonArray) {
        Gson gson = new Gson();
        List<ViewTypeItem> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int type = object.getInt("type");
                    // A type 1 entry carries a "files" array. Only exactly two models become a
                    // VideoPair, so an array of one or three models drops the entry.
                    if (type == 1) {
                        List<RecommendModel> pair = gson.fromJson(object.getJSONArray("files").toString(),
                                getListType());
                        if (pair != null && pair.size() == 2) {
                            VideoPair videoPair = new VideoPair();
                            videoPair.left = pair.get(0);
                            videoPair.right = pair.get(1);
                            list.add(videoPair);
                        }
                    } else {
                        RecommendModel recommendModel = gson.fromJson(object.getJSONObject("files").toString(),
                                getRecommendType());
                        // Type 0 becomes view type 1 (RecReviewHolder in FeedAdapter). Any other
                        // type, such as 2, becomes view type 7 (ShortVideoHolder).
                        recommendModel.setViewType(type == 0 ? 1 : 7);
                        list.add(recommendModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.content_image_network);
    }

    /**
     * No error listener is passed, so a failed albums call never reaches showBanner and the
     * existing header stays as it was.
     */
    private void loadBanner() {
        // The discover data (banners "bs", hot users "us") comes from the albums call.
        UserApi.getAlbums(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showBanner(jsonObject);
            }

        }, null);
    }

    /**
     * Inflates a new header on each call and feeds the "bs" links to the BannerView, using an
     * empty array when "bs" is missing. It then removes all header views and adds the new header
     * only when there is at least one link, so an empty list leaves the feed without a banner.
     */
    private void showBanner(JSONObject json) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.qj_discover_banner, null);
        JSONArray bs = json.optJSONArray("bs");
        List<TitledLink> links = new Gson().fromJson((bs != null ? bs : new JSONArray()).toString(), new
                TypeToken<List<TitledLink>>() {
        }.getType());
        BannerView bannerView = (BannerView) header.findViewById(R.id.banner);
        bannerView.setAutoPlay(true);
        bannerView.setViewList(links);
        adapter.removeAllHeaderViews();
        if (links != null && !links.isEmpty()) {
            adapter.addHeaderView(header);
        }
    }

}
