package com.brivanix.kuaiya.ui.activity.actingplay;

import android.app.Activity;
import android.content.Context;

import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.video.RecommendModel;

import java.util.List;

/**
 * View and presenter contract for the acting play screen. ActingPlayActivity builds
 * ActingPlayPresenterImpl from the fragment that acts as the view.
 */
public interface ActingPlayContract {

    interface ActingPlayView {
        void setPresenter(ActingPlayPresenter presenter);

        void addDanmaku(DmDanmakuModel danmakuModel);

        void addDanmakus(List<DmDanmakuModel> dms);

        void setDanmakuVisible(boolean bVisible);

        void seekTo(int pos);

        void onVideoReady();
    }

    interface ActingPlayPresenter {


        void loadSource(String answerId);

        void reportEvent(String context, String arg1, int arg2, int arg3, Context context1);

        void openDetail(Context context, RecommendModel recommendModel);

        void openUrl(Activity activity, String url);

        void playVideo(Activity activity, RecommendModel recommendModel, String spire);

        int findIndex(String id);

    }
}
