/*
 * Plays one video URL, passed in the "play_url_search" extra, in a DanmakuVideoPlayer that is
 * forced into fullscreen with danmaku, share, fullscreen and back controls turned off.
 * DanmakuPlayerHelper is built right after the player view is found, because setupFullscreen needs
 * it. On back, the callback is cleared and playback is stopped before the activity leaves. The
 * helper is released in onDestroy.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;
import com.brivanix.kuaiya.utils.DanmakuPlayerHelper;

import java.util.HashMap;
import java.util.Map;

public class ReviewMaterialPlayActivity extends BaseWhiteActivity {
    private DanmakuVideoPlayer videoPlayer;
    private DanmakuPlayerHelper playerHelper;
    private String playUrl;
    /**
     * Stays empty, so the video is requested with no extra HTTP headers.
     */
    private Map<String, String> headers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_search_video);
        if (getIntent() != null) {
            // If the extra is missing, playUrl stays null and that null is what reaches
            // setUpWithHeaders.
            playUrl = getIntent().getStringExtra("play_url_search");
        }
        videoPlayer = (DanmakuVideoPlayer) findViewById(R.id.search_video_player);
        // This must come before setupPlayer, because setupFullscreen calls setEnabled, getState
        // and toggle on playerHelper.
        playerHelper = new DanmakuPlayerHelper(this, videoPlayer);
        setupPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the player state reads 0, the player's own state handler runs instead of notifying
        // AppContextHolder.
        if (videoPlayer.getCurrentState() == 0) {
            videoPlayer.onVideoStateChange();
        } else {
            AppContextHolder.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContextHolder.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContextHolder.onActivityDestroyed(this);
        if (playerHelper != null) {
            playerHelper.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The callback is removed first, so stopping playback does not send state events to a
        // listener that is about to go away.
        videoPlayer.setStandardVideoAllCallBack(null);
        AppContextHolder.stopPlayback(this);
        // From Lollipop on, the default back handling runs. On older versions, finish is delayed
        // by 500 ms and a fade transition is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onBackPressed();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }, 500);
        }
    }

    private void setupPlayer() {
        videoPlayer.setDanmaKuShow(false);
        videoPlayer.setShare(false);
        videoPlayer.setUpWithHeaders(playUrl, headers, new Object[0]);
        videoPlayer.setShowAction(false);
        setupFullscreen();
        if (videoPlayer.getFullscreenButton() != null){
            videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        }
        if (videoPlayer.getBackButton() != null)
            videoPlayer.getBackButton().setVisibility(View.GONE);

        videoPlayer.setmNoRecShareView(false);
    }

    private void setupFullscreen() {
        ScreenOrientationUtils.setFullscreen(this, true, true);
        videoPlayer.setIfCurrentIsFullscreen(true);
        ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.VISIBLE);
        ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.INVISIBLE);
        videoPlayer.refreshStateUi();
        playerHelper.setEnabled(false);
        // The helper is toggled only when its state is not already 1, so calling this again does
        // not flip it back.
        if (playerHelper.getState() != 1) {
            playerHelper.toggle();
        }
    }
}
