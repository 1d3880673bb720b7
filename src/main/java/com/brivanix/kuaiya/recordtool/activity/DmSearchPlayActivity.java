/*
 * Plays one URL, taken from the "play_url_search" extra, in a DanmakuVideoPlayer locked into
 * fullscreen, with danmaku, sharing, actions and the fullscreen and back buttons turned off.
 * onCreate reads the URL, builds the player and its VideoPlayerHelper, then configures both.
 * onResume starts playback only while the player is still in its initial state and otherwise hands
 * the event to ActivityLifecycleHelper, which also receives the pause, destroy and back events.
 * The helper is released in onDestroy.
 */
package com.brivanix.kuaiya.recordtool.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.utils.StatusBarUtils;
import com.brivanix.kuaiya.utils.VideoPlayerHelper;

import java.util.HashMap;
import java.util.Map;

public class DmSearchPlayActivity extends BaseActivity {

    private DanmakuVideoPlayer videoPlayer;
    private VideoPlayerHelper playerHelper;
    private String playUrl;
    /**
     * Nothing is ever put into this map, so setUp receives an empty header set with the URL.
     */
    private Map<String, String> headers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_search_video);
        if (getIntent() != null) {
            playUrl = getIntent().getStringExtra("play_url_search");
        }
        videoPlayer = (DanmakuVideoPlayer) findViewById(R.id.search_video_player);
        // Created before setupPlayer because setupFullscreen reads and changes the helper's
        // fullscreen state.
        playerHelper = new VideoPlayerHelper(this, videoPlayer);

        setupPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // state 0: playback has not started yet
        if (videoPlayer.getCurrentState() == 0) {
            videoPlayer.startPlay();
        } else {
            // Any later resume, once playback has left state 0, goes to the shared lifecycle
            // helper instead of starting playback again.
            ActivityLifecycleHelper.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLifecycleHelper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleHelper.onDestroy(this);

        if (playerHelper != null) {
            playerHelper.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The player callback is cleared first so player events stop reaching this activity while
        // it closes.
        videoPlayer.setStandardVideoAllCallBack(null);
        ActivityLifecycleHelper.onBack(this);
        // API 21 and above use the normal back handling; older versions finish after a 500 ms
        // delay with a fade transition.
        if (Build.VERSION.SDK_INT >= 21) {
            super.onBackPressed();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }, 500);
        }

    }

    private void setupPlayer() {
        videoPlayer.initPlayer();

        videoPlayer.setDanmaKuShow(false);
        videoPlayer.setShare(false);
        videoPlayer.setUp(playUrl, headers);
        videoPlayer.setShowAction(false);
        setupFullscreen();
        if (videoPlayer.getFullscreenButton() != null) {
            videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        }
        if (videoPlayer.getBackButton() != null) {
            videoPlayer.getBackButton().setVisibility(View.GONE);
        }

        videoPlayer.setmNoRecShareView(false);

    }

    /**
     * Hides the system bars, marks the player as fullscreen, shows the start button's container,
     * hides the centre start button's container, then refreshes the controls and disables the
     * helper.
     */
    private void setupFullscreen() {
        StatusBarUtils.hideSystemBars(this, true, true);
        videoPlayer.setIfCurrentIsFullscreen(true);
        ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.VISIBLE);
        ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.INVISIBLE);
        videoPlayer.refreshControls();
        playerHelper.setEnabled(false);

        int currentState = playerHelper.getFullscreenState();
        // The toggle runs only when the helper does not already report state 1, so a player
        // already in that state is not flipped.
        if (currentState != 1) {
            playerHelper.toggleFullscreen();
        }
    }
}
