/*
 * Static like and share actions for a recommended video, each rate-limited by a timestamp shared
 * by all cards. Liking calls CommentSupportManager with the flipped state; only on success does it
 * flip isSpecial, adjust subCount and, through toggleLike, animate the clap view. Sharing first
 * checks connectivity, then shows a loading dialog while UserApi fetches a share URL. On success
 * it builds a share model and opens ShareController; on error it shows a network or failure toast.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmZapyaUserShareModel;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.share.ShareController;
import com.brivanix.kuaiya.support.CommentSupportManager;
import com.brivanix.kuaiya.ui.activity.UserShareInfo;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.context.AppContext;

import java.util.HashMap;

import org.json.JSONObject;

public class VideoActions {
    /**
     * Milliseconds of the last accepted share request; it is static, so one share blocks all
     * others for 800 ms.
     */
    private static long lastShareTime = 0;
    /**
     * Milliseconds of the last like attempt that passed the throttle, shared by every card.
     */
    private static long lastLikeTime;

    /**
     * Animates the clap only when like() returns true: forward when now liked, reverse when
     * unliked. The label is refreshed from the model in every case, so a throttled or failed tap
     * leaves it unchanged.
     */
    public static boolean toggleLike(Context context, RecommendModel model,
            ClapImageView clapView, TextView textView) {
        boolean result = VideoActions.like(context, model);
        if (result) {
            if (model.isSpecial) {
                clapView.startForward();
            } else {
                clapView.startReverse();
            }
        }
        textView.setSelected(model.isSpecial);
        textView.setText(model.getSubCountText());
        return result;
    }

    public static boolean like(Context context, RecommendModel model) {
        boolean result = false;
        long now = System.currentTimeMillis();
        // Taps less than 500 ms apart are ignored and return false with no toast; for example,
        // taps at 1000 and 1300 ms accept only the first.
        if (now - lastLikeTime >= 500) {
            lastLikeTime = now;
            // The timestamp is already updated, so after a failure a retry within 500 ms is also
            // ignored, and the model stays untouched.
            boolean success = CommentSupportManager.setSupport(model.resourceId,
                    !model.isSpecial);
            if (!success) {
                Toast.makeText(context, com.brivanix.kuaiya.R.string.dm_action_faild,
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            // The model is changed only after the server call succeeds; liking raises subCount by
            // one and unliking lowers it by one.
            model.isSpecial = !model.isSpecial;
            if (model.isSpecial) {
                model.subCount++;
            } else {
                model.subCount--;
            }
            result = true;
        }
        return result;
    }

    public static void share(final Activity activity, final RecommendModel model, final int position) {
        if (!NetworkHelper.isConnected(activity)) {
            ToastUtils.show(activity, com.brivanix.kuaiya.R.string.easemod_net_error_conn_and_retry);
        } else {
            long now = System.currentTimeMillis();
            // The throttle applies only once the connectivity check has passed; a call within 800
            // ms of the last accepted one does nothing at all.
            if (now - VideoActions.lastShareTime >= 800) {
                VideoActions.lastShareTime = now;
                final LoadingDialog dialog = new LoadingDialog(activity);
                dialog.setMessage(activity.getResources().getString(R.string.dm_create_share_url));
                dialog.show();
                UserApi.getShareUrl(activity, model.userId, model.resourceId,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // optString gives an empty string when "url" is absent, and the
                                // share still goes ahead with that value.
                                String url = response.optString("url");
                                shareToPlatform(activity, model, url, position);
                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // Checks connectivity again at failure time to choose between a
                                // no-network toast and a generic share-failed toast, both shown on
                                // the application context.
                                if (!NetworkHelper.isConnected(AppContext.appContext)) {
                                    Toast.makeText(AppContext.appContext, activity
                                            .getResources().getString(R.string.bind_no_web), Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(AppContext.appContext,
                                            activity.getResources().getString(R.string.share_fail), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        });
            }
        }
    }

    /**
     * The position from share() arrives here as the platform index passed to ShareController.
     */
    private static void shareToPlatform(final Activity activity, final RecommendModel model,
            String url, int platformIndex) {
        DmZapyaUserShareModel shareModel = new DmZapyaUserShareModel();
        shareModel.type = DmZapyaUserShareModel.categoryOf("video");
        shareModel.url = model.mediaUrl;
        shareModel.thumbnail = model.thumbnailUrl;
        shareModel.size = model.size;
        shareModel.name = model.name;
        // Duration is multiplied by 1000 into createTime; for example, 90 becomes 90000.
        shareModel.createTime = model.duration * 1000;
        UserShareInfo shareInfo = new UserShareInfo(activity.getResources()
                .getString(R.string.share_content), shareModel.name, shareModel.url,
                url, shareModel);
        ShareController shareController = new ShareController(activity);
        shareController.setShareTypeAndName(platformIndex, "detail");
        shareController.setContent(shareInfo);
        shareController.show2(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                // The success toast is shown only when the callback supplies a platform.
                if (platform != null) {
                    ToastUtils.show(activity, com.brivanix.kuaiya.R.string.dm_share_success);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtils.show(activity, com.brivanix.kuaiya.R.string.dm_action_faild);
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }
}
