/*
 * Shows a loading dialog on the request's activity, then sends UserApi.addFriend with the given
 * uid and an empty string argument. Both listeners dismiss the dialog and report to the callback,
 * but only while the activity is not finishing; otherwise the dialog is left alone and no callback
 * is made at all. ProgressResult carries no data, so success only means the request returned.
 */
package com.brivanix.kuaiya.task;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.async.Interactor;

public class ProgressLoadTask extends Interactor<ProgressLoadTask.ProgressRequest, ProgressLoadTask.ProgressResult> {


    @Override
    protected void process(final ProgressRequest request) {
        // The dialog is created and shown before the request is sent, and showing it touches the
        // activity's UI.
        final LoadingDialog dialog = new LoadingDialog(request.activity);
        dialog.setMessageRes(R.string.dm_progress_loading);
        dialog.show();
        UserApi.addFriend(request.activity, request.uid, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!request.activity.isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    getCallback().onSuccess(new ProgressResult());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As on success, nothing is done once the activity is finishing.
                if (!request.activity.isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    getCallback().onFailure();
                }
            }
        });
    }

    /**
     * Holds the activity used for the dialog and the finishing checks, and the uid passed to
     * addFriend.
     */
    public static class ProgressRequest implements Request2 {
        private String uid;
        private Activity activity;

        public ProgressRequest(Activity activity, String uid) {
            this.activity = activity;
            this.uid = uid;
        }
    }


    public static class ProgressResult implements Response2 {

    }
}
