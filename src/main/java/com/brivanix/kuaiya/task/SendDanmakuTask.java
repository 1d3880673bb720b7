/*
 * Posts one danmaku comment for a video through UserApi.postDanmaku. ChatMessageManager checks the
 * login first; if that fails, process returns without calling the callback. The payload is built
 * from the request's time, comment and optional parent id plus fixed display values, and on
 * success the raw server JSON is returned in a DanmakuResult. On error no callback is made; a
 * toast is shown instead, and its text depends on whether the server answered with a 5xx status.
 */
package com.brivanix.kuaiya.task;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.library.async.Interactor;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDanmakuTask extends Interactor<SendDanmakuTask.DanmakuRequest, SendDanmakuTask.DanmakuResult> {

    @Override
    protected void process(final DanmakuRequest request) {
        final ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(request.getContext());
        // checkLoginOrPrompt is called with true; when it returns false, neither onSuccess nor
        // onFailure is ever called for this request.
        if (!chatMessageManager.checkLoginOrPrompt(true)) {
            return;
        }
        JSONObject dataObj = new JSONObject();
        try {
            // Integer division drops the remainder, so a time of 12345 is sent as 12.
            dataObj.put("dt", request.getTime() / 1000);
            dataObj.put("type", 1);
            dataObj.put("fz", 16);
            dataObj.put("color", 0xFFFFFF);
            dataObj.put("comment", request.getComment());
            // A parent id of 0 means no parent, so the pid key is left out entirely.
            if (request.getParentId() != 0) {
                dataObj.put("pid", request.getParentId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserApi.postDanmaku(request.getVideoId(), dataObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DanmakuResult danmakuResult = new DanmakuResult(response);
                getCallback().onSuccess(danmakuResult);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, such as on a timeout, and
                // such errors get the generic failure toast; only status 500 and above select the
                // other message.
                if (error.networkResponse != null && error.networkResponse.statusCode >= 500) {
                    Toast.makeText(request.getContext(), R.string.damu_no_support, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(request.getContext(), R.string.send_damu_fail, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

    }

    public static class DanmakuRequest implements Request2 {
        private String comment;
        private String videoId;
        private int time;
        private int parentId;
        private Context context;

        public DanmakuRequest(String videoId, String comment, int time, int parentId, Context context) {
            this.videoId = videoId;
            this.comment = comment;
            this.time = time;
            this.parentId = parentId;
            this.context = context;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getComment() {
            return comment;
        }

        public int getTime() {
            return time;
        }

        public int getParentId() {
            return parentId;
        }

        public Context getContext() {
            return context;
        }

    }


    public static class DanmakuResult implements Response2 {
        private JSONObject object;

        public DanmakuResult(JSONObject object) {
            this.object = object;
        }

        public JSONObject getObject() {
            return object;
        }
    }
}
