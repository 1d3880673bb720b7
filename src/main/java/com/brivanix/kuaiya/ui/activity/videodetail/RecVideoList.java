/*
 * Shows a heading and three recommendation cards. Construction inflates the layout and sends one
 * feed request at once. Its listener parses the data array with Gson, binds the first three
 * entries to the cards and keeps them in recommendList. A click on a card opens the detail screen
 * for the entry at the same position; until a response has filled the list, clicks do nothing.
 */
package com.brivanix.kuaiya.ui.activity.videodetail;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecVideoList extends LinearLayout implements View.OnClickListener {
    private TextView tipView;
    private RecVideoView viewOne;
    private RecVideoView viewTwo;
    private RecVideoView viewThree;

    private ArrayList<RecommendModel> recommendList;

    public RecVideoList(Context context) {
        this(context, null);

    }

    public RecVideoList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecVideoList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_videodetail_recvideo_list, this);
        tipView = (TextView) findViewById(R.id.textview_top_tip);
        tipView.setText(R.string.recvideo_top_tip);
        viewOne = (RecVideoView) findViewById(R.id.recvideoview_one);
        viewOne.setOnClickListener(this);
        viewTwo = (RecVideoView) findViewById(R.id.recvideoview_two);
        viewTwo.setOnClickListener(this);
        viewThree = (RecVideoView) findViewById(R.id.recvideoview_three);
        viewThree.setOnClickListener(this);
        getRecVideoList();
    }

    private void getRecVideoList() {
        // Requests up to 10 feed entries, though only three are shown; the values are formatted in
        // through ApiUrls.format.
        String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/feeds?p=%d&p2=%d&limit=%d", 0, 0, 10));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A response without a data array yields a null list and leaves the cards
                // untouched.
                JSONArray array = jsonObject.optJSONArray("data");
                ArrayList<RecommendModel> list = array == null ? null : new Gson().fromJson(array.toString(), new TypeToken<ArrayList<RecommendModel>>() {
                }.getType());
                // The three cards need three entries; a shorter list leaves them empty.
                if (list == null || list.size() < 3) {
                    return;
                }
                // Copies the first three entries into a new list, so recommendList does not stay a
                // view of the parsed list.
                recommendList = new ArrayList<>(list.subList(0, 3));
                viewOne.setData(recommendList.get(0));
                viewTwo.setData(recommendList.get(1));
                viewThree.setData(recommendList.get(2));
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, so the cards keep their inflated state and clicks stay inactive.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

        // Headers come from NetworkHelper for the application context, and the request goes onto
        // the shared queue for that context.
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    @Override
    public void onClick(View v) {
        // Maps each card id to its list position; clicks from other views fall through.
        switch (v.getId()) {
            case R.id.recvideoview_one:
                openVideo(0);
                break;
            case R.id.recvideoview_three:
                openVideo(2);
                break;
            case R.id.recvideoview_two:
                openVideo(1);
                break;
        }
    }

    /**
     * The cast needs this view to sit in an Activity context; indexes 0 to 2 are valid once the
     * list is set, since it holds exactly three entries.
     */
    private void openVideo(int index) {
        if (recommendList == null) {
            return;
        }
        RecommendModel recommendModel = recommendList.get(index);
        VideoDetailActivity.start((Activity) getContext(), recommendModel);
    }
}
