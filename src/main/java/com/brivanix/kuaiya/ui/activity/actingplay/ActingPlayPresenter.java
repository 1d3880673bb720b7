/*
 * Connects the playback screen's view to background tasks for danmaku, sharing, likes and follows.
 * Each operation builds a request, hands it to AsyncRunner, a fresh executor or
 * ChatSessionManager, and pushes the result back through view callbacks. The constructor registers
 * the presenter with its view, so the view can call in as soon as it exists. The only state kept
 * between calls is the share click timestamp.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.task.DanmakuListTask;
import com.brivanix.kuaiya.task.ProgressLoadTask;
import com.brivanix.kuaiya.task.SendDanmakuTask;
import com.brivanix.kuaiya.task.ShareVideoTask;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.brivanix.library.async.AsyncRunner;
import com.brivanix.library.async.Interactor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActingPlayPresenter implements ActingPlayContract.ActingPlayPresenter{

    private ActingPlayContract.ActingPlayView view;
    /**
     * Time in milliseconds of the last share that was let through. Starting at 0 means the first
     * share always passes, since the current time minus 0 is far above 800.
     */
    private long lastClickTime = 0;

    public ActingPlayPresenter(ActingPlayContract.ActingPlayView view) {
        this.view = view;
        view.setPresenter(this);
    }


    @Override
    public void loadDanmakus(String videoId) {
        DanmakuListTask danmakuListTask = new DanmakuListTask();
        DanmakuListTask.DanmakuListRequest danmakuListRequest = new DanmakuListTask.DanmakuListRequest(videoId);
        // On success the danmaku list goes to the view. On failure the view gets onVideoReady
        // instead, and addDanmakus is never called.
        AsyncRunner.getInstance().execute(danmakuListTask, danmakuListRequest, new Interactor.Callback<DanmakuListTask.DanmakuListResult>() {
            @Override
            public void onSuccess(DanmakuListTask.DanmakuListResult response) {
                view.addDanmakus(response.getDanmakus());
            }

            @Override
            public void onFailure() {
                view.onVideoReady();
            }
        });
    }

    @Override
    public void sendDanmaku(String videoId,String msg,final int danmuTime,final int stage, final Context context) {
        SendDanmakuTask sendDanmakuTask = new SendDanmakuTask();
        SendDanmakuTask.DanmakuRequest danmakuRequest = new SendDanmakuTask.DanmakuRequest(videoId,msg,danmuTime,stage,context);
        // Success shows a toast and adds the parsed danmaku to the view. Failure does nothing.
        AsyncRunner.getInstance().execute(sendDanmakuTask, danmakuRequest, new Interactor.Callback<SendDanmakuTask.DanmakuResult>() {
            @Override
            public void onSuccess(SendDanmakuTask.DanmakuResult response) {
                Toast.makeText(context, R.string.send_damu_success, Toast.LENGTH_SHORT).show();
                view.addDanmaku(DmDanmakuModel.parse(response.getObject()));
            }

            @Override
            public void onFailure() {

            }
        });

    }

    @Override
    public void share(Activity context, RecommendModel feedModel,final String userId) {
        long currentTime = System.currentTimeMillis();
        // Drops taps closer than 800 ms to the last accepted one. Dropped taps don't update
        // lastClickTime. For example, an accepted tap at 1000 means a tap at 1500 (gap 500) is
        // dropped, but one at 1850 (gap 850) passes.
        if (currentTime - lastClickTime < 800) {
            return;
        }
        lastClickTime = currentTime;
        ShareVideoTask shareVideoTask = new ShareVideoTask();
        ShareVideoTask.ShareRequest shareRequest = new ShareVideoTask.ShareRequest(context,feedModel,userId);
        // Both callbacks are empty, so the view hears nothing about the share outcome.
        AsyncRunner.getInstance().submit(shareVideoTask, shareRequest, new Interactor.Callback<ShareVideoTask.ShareResult>() {
            @Override
            public void onSuccess(ShareVideoTask.ShareResult response) {

            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void praise(final Context context, final RecommendModel model) {
        // Each call creates a new single-thread executor, so like runs off the caller's thread and
        // its result goes to onPraised.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean liked = VideoActions.like(context, model);
                // This runs on the executor's thread, not the caller's, so onPraised is invoked
                // off the calling thread.
                view.onPraised(liked);
            }
        });
        // shutdown lets the already queued task finish and then lets the thread end, so each
        // executor serves just this one call.
        executor.shutdown();
    }

    @Override
    public int queryRelation(String userId) {
        // The return value comes straight from queryRelation. The follow state is shown later, in the
        // callback, using its second argument.
        return ChatSessionManager.getInstance().queryRelation(userId, new ChatSessionManager.ResultCallback() {
            @Override
            public void onResult(int relation, int status) {
                view.showFollowState(status);
            }
        });
    }


    @Override
    public void follow(final Activity context,String userId) {

        ProgressLoadTask progressLoadTask = new ProgressLoadTask();
        // The request carries the activity and the user id to follow.
        ProgressLoadTask.ProgressRequest progressRequest = new ProgressLoadTask.ProgressRequest(context,userId);
        AsyncRunner.getInstance().submit(progressLoadTask, progressRequest, new Interactor.Callback<ProgressLoadTask.ProgressResult>() {
            @Override
            public void onSuccess(ProgressLoadTask.ProgressResult response) {
                // Any successful follow shows state 3, whatever the response holds. Failure does
                // nothing.
                view.showFollowState(3);
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
