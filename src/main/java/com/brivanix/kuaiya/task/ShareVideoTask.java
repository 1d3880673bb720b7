/*
 * Shares a video by first asking the server for a share URL and then opening a share panel.
 * process checks the video and connectivity, shows a loading dialog and calls UserApi.getShareUrl;
 * its success listener passes the returned url to shareVideo, which builds the share content and
 * shows ShareController's panel. After a completed share with a known programName,
 * UserApi.accRecommend is called with "share". No path calls the Interactor callback, so outcomes
 * surface only as dialogs and toasts.
 */
package com.brivanix.kuaiya.task;

import android.app.Activity;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmZapyaUserShareModel;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.share.ShareController;
import com.brivanix.kuaiya.ui.activity.UserShareInfo;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.async.Interactor;
import com.brivanix.library.context.AppContext;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareVideoTask extends Interactor<ShareVideoTask.ShareRequest, ShareVideoTask.ShareResult> {
    
    @Override
    protected void process(final ShareRequest request) {

        final RecommendModel video = request.getVideo();
        final Activity activity = request.getActivity();
        final String userId = request.getUserId();

        // A null video ends the call silently, with no toast and no callback.
        if (video != null) {
            if (!NetworkHelper.isConnected(activity)) {
                ToastUtils.showMessage(activity, R.string.easemod_net_error_conn_and_retry);
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("uid", userId);
                    data.put("path", video.programName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final LoadingDialog dialog = new LoadingDialog(activity);
                dialog.setMessage(activity.getResources().getString(R.string.dm_create_share_url));
                dialog.show();
                UserApi.getShareUrl(activity,userId, video.resourceId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog is dismissed only while the activity is alive, but shareVideo
                        // is called with the url either way.
                        if (!activity.isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // optString yields an empty string rather than null when "url" is absent,
                        // and shareVideo runs with that value unchanged.
                        String url = jsonObject.optString("url");
                        shareVideo(activity, video, url,userId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!activity.isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Connectivity is checked again at error time to choose between the
                        // no-network message and the generic share-failure message.
                        if (!activity.isFinishing()) {
                            if (!NetworkHelper.isConnected(AppContext.context)) {
                                ToastUtils.showText(AppContext.context, activity.getResources().getString(R.string.bind_no_web));
                            } else {
                                ToastUtils.showText(AppContext.context, activity.getResources().getString(R.string.share_fail));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies display fields from the video into a DmZapyaUserShareModel, wraps it with the
     * server's share url in a UserShareInfo, and opens the share panel. The panel type depends on
     * whether userId matches the logged-in chat user name: 2 when they match, 3 otherwise, both
     * with the name "detail".
     */
    private void shareVideo(final Activity activity,
                            final RecommendModel video, String url, final String userId) {
        DmZapyaUserShareModel shareArray = new DmZapyaUserShareModel();
        shareArray.type = DmZapyaUserShareModel.categoryOf("video");
        shareArray.url = video.url;
        shareArray.thumbnail = video.thumbnailUrl;
        shareArray.size = video.size;
        shareArray.name = video.name;
        // duration is multiplied by 1000 to give createTime, so a duration of 15 becomes 15000.
        shareArray.createTime = video.duration * 1000;
        // The UserShareInfo receives both the video's own url from the model and the server-issued
        // share url.
        final UserShareInfo ui = new UserShareInfo(activity.getResources().getString(R.string.share_content), shareArray.name, shareArray.url, url, shareArray);
        final ShareController shareController = new ShareController(activity);
        if (TextUtils.equals(userId, EMChatManager.getInstance().username)) {
            shareController.setShareTypeAndName(2, "detail");
        } else {
            shareController.setShareTypeAndName(3, "detail");
        }
        shareController.setContent(ui);
        shareController.show2(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // A completed share is reported to the server only when programName is set, and
                // the success toast also needs a non-null platform.
                if (video.programName != null) {
                    UserApi.accRecommend(userId, video.programName, "share");
                    if (platform != null) {
                        ToastUtils.showToast(activity, R.string.dm_share_success, 0);
                    }
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtils.showToast(activity, R.string.dm_action_faild, 0);
            }

            // A cancelled share shows nothing and sends nothing.
            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }




    /**
     * Holds the activity used for dialogs, toasts and the share panel, the video to share, and the
     * user id sent to the server and compared with the chat user name.
     */
    public static class ShareRequest implements Request2 {
        private RecommendModel video;
        private Activity activity;
        private String userId;

        public ShareRequest(Activity activity, RecommendModel video, String userId) {
            this.activity = activity;
            this.video = video;
            this.userId = userId;
        }

        public Activity getActivity() {
            return activity;
        }

        public RecommendModel getVideo() {
            return video;
        }

        public String getUserId() {
            return userId;
        }
    }


    /**
     * Empty, and this task never creates one.
     */
    public static class ShareResult implements Response2 {

    }
}
