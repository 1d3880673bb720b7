/*
 * Defines the contract between the acting-play view and its presenter. The view receives danmaku
 * messages, praise and follow state, and a video-ready signal. The presenter loads and sends
 * danmaku, praises, follows, shares and queries a user's relation, taking a Context or Activity
 * where needed.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.app.Activity;
import android.content.Context;

import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.video.RecommendModel;

import java.util.List;

public interface ActingPlayContract {

    interface ActingPlayView {
        void setPresenter(ActingPlayPresenter presenter);

        void addDanmaku(DmDanmakuModel danmakuModel);

        void addDanmakus(List<DmDanmakuModel> dms);

        void onPraised(boolean liked);

        void showFollowState(int state);

        void onVideoReady();
    }

    interface ActingPlayPresenter {


        void loadDanmakus(String videoId);

        void sendDanmaku(String videoId, String msg, int danmuTime, int stage, Context context);

        void praise(Context context, RecommendModel recommendModel);

        void follow(Activity activity, String userId);

        void share(Activity activity, RecommendModel recommendModel, String userId);

        int queryRelation(String userId);

    }
}
