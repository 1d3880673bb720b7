/*
 * Owns one DanmakuVideoPlayer that is moved between list item containers and a fullscreen
 * container. The position and sourceId pair names the item that currently owns the player.
 * setSource records that pair, updateLayout compares each bound item against it to decide whether
 * to place the player or the item's normal view, and release resets it. play and playWithName
 * reconfigure the player, and its fullscreen button drives toggleFullscreen, which needs
 * setContainer to have supplied the fullscreen container. Leaving fullscreen waits for the
 * helper's exit delay, then puts the player back in the parent and layout params saved on entry.
 */
package com.brivanix.kuaiya.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.SupportChecker;
import com.brivanix.kuaiya.danmaku.DanmakuController;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.danmaku.PositionListener;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.utils.DanmakuPlayerHelper;
import com.brivanix.kuaiya.utils.DebugLog;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;

import java.util.Map;

public class VideoPlayerManager implements SupportChecker {

    private DanmakuVideoPlayer videoPlayer;
    /**
     * -1 together with sourceId "NULL" means no item owns the player; release restores both.
     */
    private int position = -1;
    private String sourceId = "NULL";
    /**
     * Applied to the player on each play call.
     */
    private int speed = 1;
    private boolean lockFullscreenEnabled = true;
    private boolean autoRotateEnabled = true;
    private Handler handler = new Handler();
    private String currentUrl;
    private PositionListener actionCallback;
    /**
     * The fullscreen target set by setContainer; while it is null, toggleFullscreen does nothing.
     */
    private ViewGroup container;
    /**
     * Set to true on entry, but cleared only when the delayed exit runs.
     */
    private boolean isFullscreen;
    private boolean autoPlay = false;
    /**
     * Recreated on each fullscreen entry. exitFullscreen reads it, so it must exist before any
     * exit.
     */
    private DanmakuPlayerHelper fullscreenHelper;
    private DanmakuController danmakuListener;
    private boolean landscapeLock;
    private boolean sensorEnabled;
    private boolean playing;
    /**
     * The parent and layout params captured on fullscreen entry and reused on exit.
     */
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    private Object[] headers;

    private boolean looping;
    private Map<String, String> headerMap;
    private Activity activity;


    public VideoPlayerManager(Activity activity) {
        videoPlayer = new DanmakuVideoPlayer(activity);
        videoPlayer.setShowAction(false);
        videoPlayer.setTag(this);
        this.activity = activity;
    }


    /**
     * 处理视频控件的布局
     *
     * @param position          当前视频列表中的位置
     * @param normal            视频未播放时显示的布局
     * @param sourceId          视频集的源标识
     * @param container         视频容器
     * @param item              未播放当前视频时显示的View
     * @param nullableCountView 播放当前视频时显示的View，可为null
     */
    public void updateLayout(int position, View normal, String sourceId, ViewGroup container, View item, View
            nullableCountView){
        // The container is always emptied first, so a recycled container never keeps another
        // item's player or normal view.
        container.removeAllViews();
        if (isCurrentSource(position, sourceId)){ // 当播放的是当前位置的视频时将视频控件添加到容器中显示
            // In fullscreen the player stays in the fullscreen container: this item's container is
            // left empty and its views keep their visibility.
            if (!isFullscreen){
                videoPlayer.setHaveAutoCompletion(false);
                ViewGroup prev = (ViewGroup) videoPlayer.getParent();
                if (prev != null){
                    // Every child of the previous parent is removed, not only the player.
                    prev.removeAllViews();
                }
                container.addView(videoPlayer);
                // Added after the player, this blank view fills the container and is drawn on top
                // of the player.
                container.addView(new View(this.activity), new ViewGroup.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT));
                // INVISIBLE keeps the item's space in the layout while the player shows.
                item.setVisibility(View.INVISIBLE);
                if (nullableCountView != null){
                    nullableCountView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            item.setVisibility(View.VISIBLE);
            if (nullableCountView != null){
                nullableCountView.setVisibility(View.GONE);
            }
            container.removeAllViews();
            container.addView(normal);
        }
    }

    public void updateLayout(int position, View normal, String sourceId, ViewGroup container, View item){
        updateLayout(position, normal, sourceId, container, item, null);
    }

    /**
     * 设置是否显示按钮弹幕开关
     *
     * @param show
     */
    public void setDanmakuShown(boolean show){
        videoPlayer.setDanmaKuShow(show);
    }

    /**
     * 设置是否显示分享按钮
     *
     * @param share
     */
    public void setShareEnabled(boolean share){
        videoPlayer.setShare(share);
    }

    /**
     * 设置播放视频源
     *
     * @param position
     * @param sourceId
     */
    public void setSource(int position, String sourceId){
        this.position = position;
        this.sourceId = sourceId;
    }

    /**
     * 播放指定链接的视频
     *
     * @param url
     */
    public void play(String url){
        // Any running playback is stopped first, so the reset starts from a stopped player.
        if (isPlaying()){
            stopPlayer();
        }

        this.currentUrl = url;
        // Reset comes before the settings, so looping, speed and lock mode apply to the new URL.
        // setUpWithHeaders then receives both the header map and the headers array.
        videoPlayer.reset();
        videoPlayer.setLooping(looping);
        videoPlayer.setSpeed(speed);
        videoPlayer.setNeedLockFull(this.lockFullscreenEnabled);
        videoPlayer.setUpWithHeaders(this.currentUrl, headerMap, headers);
        // 隐藏标题
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        // 隐藏开始按钮所在栏，显示居中开始按钮所在栏
        ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.INVISIBLE);
        ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.VISIBLE);
        // 隐藏返回按钮
        if (videoPlayer.getBackButton() != null) {
            videoPlayer.getBackButton().setVisibility(View.GONE);
        }
        // 设置全屏按钮事件
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        videoPlayer.onVideoStateChange();
        // isPlaying reports this flag, not the player's own state.
        playing = true;
    }

    /**
     * 播放指定链接的视频
     *
     * @param url
     */
    public void playWithName(String url, String name){
        if (isPlaying()){
            stopPlayer();
        }

        this.currentUrl = url;
        videoPlayer.reset();
        videoPlayer.setLooping(looping);
        videoPlayer.setSpeed(speed);
        videoPlayer.setNeedLockFull(this.lockFullscreenEnabled);
        // Same flow as play, but set up with a display name and without the header map.
        videoPlayer.setUp(this.currentUrl, name, headers);
        // 隐藏标题
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        // 隐藏开始按钮所在栏，显示居中开始按钮所在栏
        ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.INVISIBLE);
        ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.VISIBLE);
        // 隐藏返回按钮
        if (videoPlayer.getBackButton() != null) {
            videoPlayer.getBackButton().setVisibility(View.GONE);
        }
        // 设置全屏按钮事件
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        videoPlayer.onVideoStateChange();
        playing = true;
    }

    /**
     * 切换全屏状态
     */
    public void toggleFullscreen(){
        // Nothing happens until setContainer has been called.
        if (container != null) {
            if (!isFullscreen) {
                enterFullscreen();
            } else {
                restoreFromFullscreen(videoPlayer);
            }
        }
    }

    /**
     * 进入全屏
     */
    private void enterFullscreen(){
        // Orientation is applied from the sensor and landscape-lock flags before the player is
        // moved.
        ScreenOrientationUtils.applyOrientation(this.activity, sensorEnabled, landscapeLock);
        isFullscreen = true;
        ViewGroup vp = (ViewGroup) videoPlayer.getParent();
        // Layout params are saved before detaching. originalParent changes only when the player
        // has a parent; otherwise the earlier parent is reused.
        originalLayoutParams = videoPlayer.getLayoutParams();
        if (vp != null) {
            originalParent = vp;
            vp.removeView(videoPlayer);
        }
        videoPlayer.setIfCurrentIsFullscreen(true);
        videoPlayer.getFullscreenButton().setImageResource(R.drawable.video_icon_shrink);
        // 进入全屏时显示开始按钮所在栏和返回按钮，隐藏居中开始按钮所在栏
        ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.VISIBLE);
        ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.INVISIBLE);
        if (videoPlayer.getBackButton() != null) {
            videoPlayer.getBackButton().setVisibility(View.VISIBLE);
        }
        videoPlayer.refreshStateUi();
        fullscreenHelper = new DanmakuPlayerHelper(this.activity, videoPlayer);
        // The helper's orientation handling is enabled from the autoPlay flag.
        fullscreenHelper.setOrientationEnabled(isAutoPlay());
        // 设置返回键
        if (videoPlayer.getBackButton() != null) {
            videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreFromFullscreen(videoPlayer);
                }
            });
        }
        // Adds the player to the fullscreen container, then runs the entry steps with no delay.
        addPlayerToContainer();
    }

    /**
     * 添加播放器控件至全屏容器中
     */
    private void addPlayerToContainer(){
        container.addView(videoPlayer);
        onFullscreenStarted(0);
    }

    /**
     * 退出全屏
     */
    private void exitFullscreen(){
        // Every step runs only after the helper's exit delay. Until then isFullscreen stays true,
        // so another toggle in that window calls restoreFromFullscreen again.
        int delay = fullscreenHelper.getExitDelay();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFullscreen = false;
                ViewGroup vp = (ViewGroup) videoPlayer.getParent();
                if (vp != null) {
                    vp.removeView(videoPlayer);
                }
                fullscreenHelper.setOrientationEnabled(false);
                videoPlayer.setIfCurrentIsFullscreen(false);
                // Returns the player to the parent and params saved by enterFullscreen.
                originalParent.addView(videoPlayer, originalLayoutParams);

                videoPlayer.getFullscreenButton().setImageResource(R.drawable.video_icon_extend);
                // 退出全屏时隐藏开始按钮所在栏和返回按钮，显示居中开始按钮所在栏
                ((ViewGroup) videoPlayer.getStartButton().getParent()).setVisibility(View.INVISIBLE);
                ((ViewGroup) videoPlayer.getStartCenterButton().getParent()).setVisibility(View.VISIBLE);
                if (videoPlayer.getBackButton() != null) {
                    videoPlayer.getBackButton().setVisibility(View.GONE);
                }
                if(danmakuListener != null){
                    DebugLog.log("onQuitFullscreen");
                    danmakuListener.onQuitFullscreen(currentUrl);
                }
                videoPlayer.setShowControls(true);
                videoPlayer.refreshStateUi();
                // Orientation is restored last, after the player is back in its list slot.
                ScreenOrientationUtils.restoreOrientation(activity, sensorEnabled, landscapeLock);
            }
        }, delay);
    }

    /**
     * 从全屏恢复
     *
     * @param player
     */
    private void restoreFromFullscreen(GSYVideoPlayer player){
        // The player's fullscreen flag is cleared at once, while the manager's own flag waits for
        // the delayed exit.
        player.setIfCurrentIsFullscreen(false);
        exitFullscreen();
    }

    /**
     * 处理进入全屏播放开始之后的事件
     * @param delay
     */
    private void onFullscreenStarted(final int delay) {
        // The posted start is skipped when the helper already reports state 1.
        if (isAutoRotateEnabled()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fullscreenHelper.getState() != 1) {
                        fullscreenHelper.start();
                    }
                }
            }, delay);
        }
        videoPlayer.setIfCurrentIsFullscreen(true);
        if(danmakuListener != null){
            DebugLog.log("onEnterFullscreen");
            danmakuListener.onEnterFullscreen(currentUrl);
        }
    }

    private boolean isSameSource(int position, String sourceId) {
        // Both values must match, so the -1 and "NULL" state matches only a caller passing that
        // same pair.
        return ((this.position == position && this.sourceId.equals(sourceId) ));
    }

    private boolean isCurrentSource(int position, String sourceId){
        return isSameSource(position,  sourceId);
    }

    /**
     * 尝试退出全屏。
     *
     * @return true退出全屏否则false。
     */
    public boolean tryExitFullscreen(){
        // Fullscreen is detected by the player's parent being the fullscreen container, not by
        // isFullscreen. True is returned before the delayed exit has finished.
        ViewGroup vp = (ViewGroup) videoPlayer.getParent();
        if (vp != null && vp == container) {
            restoreFromFullscreen(videoPlayer);
            return true;
        }
        return false;
    }

    /**
     * 释放控件
     */
    public void release(){
        // Detaches the player and clears ownership. The playing flag and playback are left as they
        // are; stopPlayer is the call that halts the video.
        ViewGroup vp = (ViewGroup) videoPlayer.getParent();
        if (vp != null) {
            vp.removeView(videoPlayer);
        }

        position = -1;
        sourceId = "NULL";
        if (fullscreenHelper != null) {
            fullscreenHelper.release();
        }

    }

    public void stopPlayer(){
        // The flag is cleared before the stop call, so isPlaying is already false while the player
        // stops.
        playing = false;
        videoPlayer.stop();
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public boolean isFullscreen(){
        return isFullscreen;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isAutoRotateEnabled(){
        return autoRotateEnabled;
    }

    public void setLandscapeLock(boolean b) {
        this.landscapeLock = b;
    }

    public void setSensorEnabled(boolean b) {
        this.sensorEnabled = b;
    }

    public void setActionCallback(PositionListener listener) {
        this.actionCallback = listener;
        videoPlayer.setVideoPlayerActionCallBack(listener);
    }

    public int getPosition() {
        return position;
    }
    public String getSourceId() {
        return sourceId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public DanmakuVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public boolean isSupported(Context context) {
        // While playing, the player is released, the context is cleared and true is returned.
        // Otherwise the result is whether a fullscreen exit was started.
        if(isPlaying()){
            release();
            AppContextHolder.clearContext(context);
            return true;
        }
        return tryExitFullscreen();
    }
}
