/*
 * Fetches the danmaku list for one video through UserApi.getDanmaku and hands it to the Interactor
 * callback. The response body is parsed as a JSON array into DmDanmakuModel entries and wrapped in
 * a DanmakuListResult. An empty body, a parse exception or a Volley error each end in onFailure
 * instead of onSuccess.
 */
package com.brivanix.kuaiya.task;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.library.async.Interactor;

import java.util.List;

import org.json.JSONArray;

public class DanmakuListTask extends Interactor<DanmakuListTask.DanmakuListRequest, DanmakuListTask.DanmakuListResult> {
    @Override
    protected void process(DanmakuListRequest request) {
        UserApi.getDanmaku(request.getVideoId(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null or empty body is reported as a failure.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // A body that is not a JSON array, or any exception thrown from parseList,
                        // is caught below and reported through onFailure.
                        List<DmDanmakuModel> models = DmDanmakuModel.parseList(new JSONArray(response));
                        DanmakuListResult danmakus = new DanmakuListResult(models);
                        getCallback().onSuccess(danmakus);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getCallback().onFailure();
                    }
                } else {
                    getCallback().onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                * if the request failed we reject it
                 */
                getCallback().onFailure();
            }
        });
    }

    /**
     * Holds only the video id, set once in the constructor and passed unchanged to
     * UserApi.getDanmaku.
     */
    public static class DanmakuListRequest implements Request2 {
        private String videoId;

        public DanmakuListRequest(String videoId) {
            this.videoId = videoId;
        }

        public String getVideoId() {
            return videoId;
        }

    }

    /**
     * Keeps a reference to the list exactly as parseList returned it; the list is not copied.
     */
    public static class DanmakuListResult implements Response2 {
        private List<DmDanmakuModel> danmakus;

        public DanmakuListResult(List<DmDanmakuModel> danmakus) {
            this.danmakus = danmakus;
        }

        public List<DmDanmakuModel> getDanmakus() {
            return danmakus;
        }
    }
}
