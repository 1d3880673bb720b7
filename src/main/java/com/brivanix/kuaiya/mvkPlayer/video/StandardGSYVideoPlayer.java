package com.brivanix.kuaiya.mvkPlayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.interfaces.Logger;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;

/**
 * The standard player view (written for this project in the role of the player library's
 * StandardGSYVideoPlayer): adds the centre start button, and the danmaku switch state, send button
 * and bar that the danmaku player uses.
 */
public class StandardGSYVideoPlayer extends GSYVideoPlayer {

    protected ImageView mCenterStartButton;
    protected ImageView mSendDanmakuButton;
    protected View mDanmakuBar;
    protected boolean mDanmakuShow = true;
    /** The subclass shows its own completion panel, so the centre button stays hidden then. */
    private boolean mCustomCompletionCenterUi;
    /** 0: play the media url; 1: play the file url in its container mode. */
    private int mMkvMode;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_standard;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mCenterStartButton = (ImageView) findViewById(R.id.start_center);
        if (mCenterStartButton != null) {
            mCenterStartButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_center) {
            clickStart();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void updateStartImage() {
        super.updateStartImage();
        if (mCenterStartButton != null) {
            mCenterStartButton.setImageResource(mCurrentState == 2 ? R.drawable.jc_click_pause_selector
                    : R.drawable.jc_click_play_selector);
            boolean hidden = mCurrentState == 1 || mCurrentState == 3
                    || (mCurrentState == 6 && mCustomCompletionCenterUi);
            mCenterStartButton.setVisibility(hidden ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void setControlsVisible(boolean visible) {
        super.setControlsVisible(visible);
        if (mCenterStartButton != null && mCurrentState == 2) {
            mCenterStartButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setCustomCompletionCenterUi(boolean custom) {
        mCustomCompletionCenterUi = custom;
    }

    public void setDanmaKuShow(boolean show) {
        mDanmakuShow = show;
    }

    public void setMkvMode(int mode) {
        mMkvMode = mode;
    }

    public void setShowControls(boolean show) {
        setControlsVisible(show);
    }

    public ImageView getStartCenterButton() {
        return mCenterStartButton;
    }

    public void setStandardVideoAllCallBack(Logger callBack) {
        setVideoAllCallBack(callBack);
    }
}
