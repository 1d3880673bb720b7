/*
 * Base list for the user's own videos, where each VideoSource carries a server model (remote), a
 * local recording project (localProject) or both. Item clicks open the detail page, log a share,
 * pop an action menu, resume a project or reopen it in CropActivity. The menu offers scoring for
 * remote videos and delete for all. Deleting goes through ProfileApi for remote items or through
 * RecordProjectManager for local ones, with a loading dialog shown meanwhile. Subclasses supply
 * fetchData and may extend initProjectManager.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoSource;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.eventflow.ActionLogger;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.permission.PermissionActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.CropActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectCallback;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.adpt.ListEntry;
import com.brivanix.kuaiya.ui.dialog.videoscore.VideoScoreDialog;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.ui.view.PopupMenu;
import com.brivanix.kuaiya.ui.view.PopupMenuItem;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.kuaiya.helper.ProfileApi;
import com.brivanix.library.context.AppContext;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyVideoListFragment extends BaseListFragment<VideoSource> {

    /**
     * The popup currently shown, if any; it is reset to null when dismissed.
     */
    private PopupMenu actionDialog;
    /**
     * Created in initAndLoad on the calling thread's looper. delete posts the project manager's
     * finish callback through it, so the dialog is dismissed on that thread.
     */
    protected Handler handler;
    /**
     * Progress dialog shown while a delete is running; only one reference is kept at a time.
     */
    private LoadingDialog deleteDialog;
    protected RecordProjectManager projectManager;

    @Override
    protected void initAndLoad() {
        handler = new Handler();
        initProjectManager();
        super.initAndLoad();
    }

    /**
     * Hook for subclasses; an override must call super so projectManager is set.
     */
    protected void initProjectManager() {
        projectManager = RecordProjectManager.getInstance();
    }

    @Override
    protected HeaderFooterAdapter<VideoSource> createAdapter() {
        return new MyReviewAdapter(getActivity(), new ItemChildListener() {
            @Override
            public void onItemChildClick(int position, int action, View view) {
                VideoSource videoItem = adapter.getItem(position);
                if (videoItem != null) {
                    RecommendModel recommendModel = videoItem.remote;
                    // 0: cover, 1: share, 3: more, 4: continue project, 5: edit
                    switch (action) {
                        case 0:
                            // Items without a remote model, or with an empty media URL, do nothing
                            // when the cover is tapped.
                            if (recommendModel != null && !TextUtils.isEmpty(recommendModel.mediaUrl)) {
                                VideoDetailActivity.start(getActivity(), videoItem.remote);
                            }
                            break;
                        case 1:
                            shareVideo(videoItem.remote);
                            break;
                        case 3:
                            showMenu(videoItem);
                            break;
                        case 4:
                            resumeProject(videoItem);
                            break;
                        case 5:
                            editVideo(videoItem);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, requestManager);
    }

    /**
     * Only reports the share action, with a fixed source label, and only for non-special videos;
     * no share UI is opened here.
     */
    private void shareVideo(RecommendModel videoItem) {
        if (!videoItem.isSpecial) {
            ActionLogger.reportUserAction(getActivity(), videoItem.name, videoItem.resourceId, "抢镜号个人页");
        }
    }

    /**
     * Builds the action menu: a score or re-score entry (action 33) only for non-draft items that
     * have a remote model, then a delete entry (action 8) for every item. Any open menu is
     * dismissed first, so actionDialog tracks at most one.
     */
    private void showMenu(final VideoSource video) {
        ArrayList<ListEntry> dialogList = new ArrayList<>();
        if (!video.isLocalDraft() && video.remote != null) {
            // The label depends on whether the video already has a score.
            dialogList.add(new ListEntry(33, -1, getString(video.remote.hasScore() ? R.string.qj_video_re_score : R.string.qj_video_score_now)));
        }
        dialogList.add(new ListEntry(8, -1, getString(R.string.qj_video_delete)));
        if (actionDialog != null && actionDialog.isShowing())
            actionDialog.dismiss();
        actionDialog = new PopupMenu(getActivity(), true);
        actionDialog.create();
        actionDialog.getTitleView().setTextColor(Color.parseColor("#ffef2368"));
        for (ListEntry act : dialogList) {
            final PopupMenuItem item = new PopupMenuItem(null, act);
            actionDialog.addItem(item);
            // When the entry carries a nonzero count, that count is used as a string resource id
            // for the label; otherwise the entry's own label text is used.
            if (act.getCount() != 0) {
                item.setLabel(getString(act.getCount()));
            } else {
                item.setLabel(act.getLabel().toString());
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 8: delete, 32: share card, 33: score
                    switch (item.getAction()) {
                        case 32:
                            if (video.remote != null) {
                                showReviewCard(video.remote);
                            } else {
                                // Returning here skips the dismiss below, so the menu stays open
                                // when there is no remote model.
                                return;
                            }
                            break;
                        case 33:
                            showScoreDialog(video);
                            break;
                        case 8:
                            delete(video);
                            break;
                        default:
                            break;
                    }
                    // Handled actions close the menu after they run.
                    actionDialog.dismiss();
                }
            });
        }
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets the next showMenu call skip dismissing a dialog that is
                // already gone.
                actionDialog = null;
            }
        });
        actionDialog.show();
    }

    /**
     * Lets the user score a remote video. The score is posted through ProfileApi under the key sco
     * for the video's recommendId; on success it is stored in the local model and the list is
     * redrawn.
     */
    private void showScoreDialog(final VideoSource videoItem) {
        final VideoScoreDialog dialog = new VideoScoreDialog(getActivity());
        dialog.setVideoItem(videoItem);
        dialog.setListener(new VideoScoreDialog.ScoreListener() {
            @Override
            public void onScore(final float score) {
                // Scoring while offline only shows a toast and leaves the dialog open.
                if (NetworkHelper.isConnected(getContext())) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sco", score);
                        ProfileApi.postRecommend(videoItem.remote.recommendId, jsonObject, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                ToastUtils.showMessage(getContext(), R.string.video_score_success);
                                // Stores the score on the model held by the list, so the row shows
                                // it without refetching.
                                videoItem.remote.score = score;
                                loadMoreWrapper.notifyDataSetChanged();
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtils.showMessage(getContext(), R.string.video_score_fail);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showMessage(getContext(), R.string.no_network);
                }
            }
        });
        dialog.show();
    }

    private void showReviewCard(RecommendModel recommendCard) {
        VideoActions.share(getActivity(), recommendCard, 2);
    }

    /**
     * Deletes a video. Remote ones need a connection and go through ProfileApi.enqueueRecommend by
     * resourceId; local drafts are removed from the project manager by rowId. A loading dialog
     * covers both paths.
     */
    public void delete(final VideoSource video) {
        // The connectivity check applies only to remote items; local deletion proceeds offline.
        if (video.remote != null && !NetworkHelper.isConnected(AppContext.getContext())) {
            ToastUtils.showToast(getActivity(), R.string.easemod_net_error_conn_and_retry);
            return;
        }
        // Closes any leftover dialog before the reference is replaced, so an earlier one is not
        // left showing.
        dismissDeleteDialog();
        deleteDialog = new LoadingDialog(getActivity());
        deleteDialog.setMessage(R.string.logs_deleting);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.show();
        if (video.remote != null) {
            ProfileApi.enqueueRecommend(video.remote.resourceId, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dismissDeleteDialog();
                    ToastUtils.showToast(getActivity(), R.string.new_profile_delete_success);
                    // While the fragment is still attached, the row is dropped locally and
                    // loadedCount is decremented to keep the next page offset aligned. For
                    // example, with 20 loaded and one deleted, the next request starts at 19,
                    // matching the shifted server list.
                    if (isAdded()) {
                        loadedCount--;
                        adapter.removeItem(video);
                        loadMoreWrapper.notifyDataSetChanged();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissDeleteDialog();
                    ToastUtils.showToast(getActivity(), R.string.dm_action_faild);
                }
            });
        } else {
            // The local list is not changed here; observers such as DraftProjectFragment reload
            // when onProjectRemoved fires.
            projectManager.removeProjectById(video.localProject.rowId, new ProjectCallback() {
                @Override
                public void onFinished() {
                    // Posting through handler runs the dismissal on the handler's looper, whatever
                    // thread onFinished is called on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDeleteDialog();
                        }
                    });
                }
            });
        }
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Logs the edit event and reopens the local project by rowId; items without a local project do
     * nothing.
     */
    private void resumeProject(VideoSource videoItem) {
        if (videoItem.localProject != null) {
            reportEdit(videoItem);
            projectManager.startProject(videoItem.localProject.rowId);
        }
    }

    /**
     * For local projects, parses the stored source JSON into intent extras and opens CropActivity
     * after a permission check. Invalid JSON is only logged, and nothing opens.
     */
    public void editVideo(final VideoSource videoItem) {
        if (videoItem.localProject != null) {
            reportEdit(videoItem);
            try {
                JSONObject sourceJson = new JSONObject(videoItem.localProject.source);
                Bundle bundle = jsonToBundle(sourceJson);
                Intent intent = new Intent(getActivity(), CropActivity.class);
                intent.putExtras(bundle);
                PermissionActivity.launchWithPermissionCheck(getActivity(), intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs an event with the project's title and resid as a JSON memo; callers must make sure
     * localProject is non-null.
     */
    private void reportEdit(VideoSource videoItem) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", videoItem.localProject.title);
            jsonObject.put("id", videoItem.localProject.resid);
            EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0017", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Copies each JSON value into the bundle as a string or double (array or single value).
    private Bundle jsonToBundle(final JSONObject json) {
        Bundle b = new Bundle();

        Iterator<String> all = json.keys();
        while (all.hasNext()) {
            String k = all.next();

            JSONArray arr = json.optJSONArray(k);
            // All three readings are taken up front, and the chain below uses the first one that
            // fits.
            Double d = json.optDouble(k);
            String s = json.optString(k);

            if ((arr != null) && (arr.length() <= 0)) {
                b.putStringArray(k, new String[]{});
            } else if ((arr != null) && !Double.isNaN(arr.optDouble(0))) {
                double[] val = new double[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    val[i] = arr.optDouble(i);
                }
                b.putDoubleArray(k, val);
            } else if ((arr != null) && (arr.optString(0) != null)) {
                String[] val = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    val[i] = arr.optString(i);
                }
                b.putStringArray(k, val);
            } else if (!d.isNaN()) {
                b.putDouble(k, d.doubleValue());
            } else if (s != null) {
                b.putString(k, s);
            } else {
                System.err.println("unable to transform json to bundle " + k);
            }
        }

        return b;
    }
}
