package com.brivanix.kuaiya.ui.activity.recordacting.videoplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.util.ScreenInfo;

/**
 * Owns one MaterialVideoPlayer and moves it into a list item's container. attach sets the player
 * up for a clip, records the item position, starts playback and adds the player at a 16:9 size.
 * detach removes the player, hides the container, stops playback through AppContextHolder and
 * resets position to -1.
 */
public class MaterialVideoController {

    /**
     * -1 means no item holds the player; the player also writes this field when it reaches state
     * 2.
     */
    public int position = -1;

    public MaterialVideoPlayer player;

    private ViewGroup container;

    private Context context;

    private boolean resumeOnShow;

    public MaterialVideoController(Context context) {
        this.context = context;
        player = new MaterialVideoPlayer(context);
        player.setRotateViewAuto(false);
        player.setMkvMode(0);
        player.setVisibility(View.VISIBLE);
        player.setLockLand(false);
        player.setRotateViewAuto(false);
    }

    public void attach(VideoClipDetails detail, final int position, ViewGroup parent) {
        this.position = position;
        this.container = parent;

        player.setThumbnail(detail.thumbnail);
        player.setSeekBarUI(detail);
        player.setUp(detail.url, Long.valueOf(detail.clipId), Long.valueOf(detail.duration));
        player.bindController(this, position);
        player.resumePlayback();

        int playerWidth = getPlayerWidth();
        int playerHeight = getPlayerHeight();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playerWidth, playerHeight);
        container.addView(player, 0, params);
        container.setVisibility(View.VISIBLE);
    }

    private static int getPlayerWidth() {
        return ScreenInfo.get().screenWidth - ScreenInfo.dp(24.0F);
    }

    public static int getPlayerHeight() {
        // For example, a 1080-pixel screen with dp(24) = 72 gives a width of 1008 and a height of
        // 1008 / 16 * 9 = 567.
        return (int) ((float) getPlayerWidth() / 16f * 9f);
    }

    public void pause() {
        if (player != null && resumeOnShow) {
            resumeOnShow = false;
            player.resumePlayback();
        }
    }

    public void resume() {
        if (player != null) {
            // Stores isPaused from before pausePlayback runs; pause later restarts playback only
            // if this flag is true and clears it, so a second pause does nothing.
            resumeOnShow = player.isPaused();
            player.pausePlayback();
        }
    }

    public void detach() {
        if (container != null) {
            container.removeView(player);
            container.setVisibility(View.GONE);
        }
        AppContextHolder.stopPlayback(context);
        position = -1;
    }
}
