/*
 * Playback is a hand-off of one shared slot: the screen's AppContextHolder has a single listener,
 * and only the view holding it drives the media player. setUp records the url; startPlayLogic
 * takes the slot, asks for prepare and adds a fresh TextureView; the manager's media callbacks
 * then move the state. Every state change goes through setStateAndUi, which also starts or stops
 * the two posted tasks for progress and auto-hiding the controls. Full window is a second
 * instance, created by reflection, that receives the slot; exitFullscreen gives it back.
 */
package com.brivanix.kuaiya.mvkPlayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.VideoPlayer;
import com.brivanix.kuaiya.interfaces.Logger2;
import com.brivanix.kuaiya.interfaces.VideoListener;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.utils.ScreenOrientationUtils;

import java.util.Map;

/**
 * Base of the app's video player views (written for this project in the role of the player
 * library's base player): a FrameLayout that inflates getLayoutId(), plays through its screen's
 * player manager (AppContextHolder) on a TextureView, shows state, progress and times, and can show
 * itself in a full-window copy. States: 0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused,
 * 6 completed, 7 error.
 */
public abstract class GSYBaseVideoPlayer extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, TextureView.SurfaceTextureListener, VideoListener {

    protected Context mContext;
    protected AppContextHolder mVideoManager;
    /**
     * Starts at 0 (normal); changed only through setStateAndUi or a direct copy from another
     * player.
     */
    protected int mCurrentState = 0;
    /**
     * True only on a full-window copy; it selects the fullscreen variants of the callback events.
     */
    protected boolean mIfCurrentIsFullscreen;
    /**
     * Set once playback has really started; until then buffering events change nothing.
     */
    protected boolean mHadPlay;
    protected String mUrl;
    /**
     * Extra setUp arguments, passed back with every callback. A CharSequence as the first element
     * becomes the title.
     */
    protected Object[] mObjects;
    protected Map<String, String> mMapHeadData;
    protected boolean mLooping;
    /**
     * Passed to prepare; 1 is normal speed.
     */
    protected float mSpeed = 1;
    protected boolean mRotateViewAuto = true;
    protected boolean mLockLand;
    protected boolean mNeedLockFull;
    protected Logger2 mVideoAllCallBack;
    /** On a full-window copy: the player it was made from. */
    protected GSYBaseVideoPlayer mNormalPlayer;

    protected ImageView mStartButton;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected ImageView mThumbImageView;
    protected SeekBar mProgressBar;
    protected TextView mTitleTextView;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected ViewGroup mTextureViewContainer;
    protected View mTopContainer;
    protected View mBottomContainer;
    protected View mLoadingProgressBar;

    /**
     * Surface over the current TextureView. It is handed to the manager and released when the
     * texture is destroyed.
     */
    private Surface mSurface;
    /**
     * While the user drags the seek bar, progress updates and auto-hide hold off.
     */
    private boolean mTouchingProgressBar;
    /**
     * Set only by onVideoPause, so onVideoResume restarts only what the system paused, never a
     * pause made by the user.
     */
    private boolean mPausedBySystem;
    /**
     * The state before buffering began, or -1 when no buffering is pending.
     */
    private int mBufferingBackupState = -1;

    /**
     * Refreshes the bar and the two times, and keeps itself running every 500 ms while playing or
     * buffering.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            int position = getCurrentPositionWhenPlaying();
            if (duration > 0 && !mTouchingProgressBar && mProgressBar != null) {
                // Percent of the 0..100 bar, computed in long so large positions do not overflow:
                // at 45000 of 180000 ms the bar goes to 25.
                mProgressBar.setProgress((int) (position * 100L / duration));
            }
            setText(mCurrentTimeTextView, ScreenOrientationUtils.formatTime(position));
            setText(mTotalTimeTextView, ScreenOrientationUtils.formatTime(duration));
            if (mCurrentState == 2 || mCurrentState == 3) {
                // Any other state lets the loop end after this last refresh.
                postDelayed(this, 500);
            }
        }
    };

    /**
     * Hides the bars 2.5 s after they were shown, unless playback has left state 2 or a drag is in
     * progress.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == 2 && !mTouchingProgressBar) {
                setControlsVisible(false);
            }
        }
    };

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Missing ids in the layout leave their fields null, and the null checks elsewhere skip those
     * views.
     */
    public abstract int getLayoutId();

    protected void init(Context context) {
        mContext = context;
        // Every player of a screen talks to this same manager and competes for its one listener
        // slot.
        mVideoManager = AppContextHolder.getInstance(context);
        View.inflate(context, getLayoutId(), this);
        mStartButton = (ImageView) findViewById(R.id.start);
        mFullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        mBackButton = (ImageView) findViewById(R.id.back);
        mThumbImageView = (ImageView) findViewById(R.id.thumb);
        mProgressBar = (SeekBar) findViewById(R.id.progress);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mCurrentTimeTextView = (TextView) findViewById(R.id.current);
        mTotalTimeTextView = (TextView) findViewById(R.id.total);
        mTextureViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        mTopContainer = findViewById(R.id.layout_top);
        mBottomContainer = findViewById(R.id.layout_bottom);
        mLoadingProgressBar = findViewById(R.id.loading);
        // The texture container is clickable too, so a tap on the picture toggles the bars.
        View[] clickable = {mStartButton, mFullscreenButton, mBackButton, mThumbImageView, mTextureViewContainer};
        for (View v : clickable) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        if (mProgressBar != null) {
            // The bar works in percent; progress updates and seeking convert using the duration.
            mProgressBar.setMax(100);
            mProgressBar.setOnSeekBarChangeListener(this);
        }
    }

    public boolean setUp(String url, Object... objects) {
        // Returns false and changes nothing when this view is already playing the same url, so a
        // repeated setUp does not interrupt playback.
        if (mCurrentState == 2 && TextUtils.equals(url, mUrl) && mVideoManager.listener() == this) {
            return false;
        }
        mUrl = url;
        mObjects = objects;
        if (objects != null && objects.length > 0 && objects[0] instanceof CharSequence) {
            setText(mTitleTextView, objects[0].toString());
        }
        // Any other call resets the UI to state 0, even if the view was playing; the media player
        // itself is not touched.
        setStateAndUi(0);
        return true;
    }

    public boolean setUpWithHeaders(String url, Map<String, String> headers, Object... objects) {
        mMapHeadData = headers;
        return setUp(url, objects);
    }

    /** Starts playing the url given to setUp. */
    public void startPlayLogic() {
        // Another view holding the slot is told it completed, which resets its UI before this view
        // takes over.
        VideoListener old = mVideoManager.listener();
        if (old != null && old != this) {
            old.onCompletion();
        }
        mVideoManager.setListener(this);
        // Prepare is requested before the TextureView exists; the surface reaches the manager
        // later through onSurfaceTextureAvailable.
        mVideoManager.prepare(mUrl, mMapHeadData, mLooping, mSpeed);
        addTextureView();
        // State 1 is what lets onPrepared start the player; a prepare callback arriving in any
        // other state is ignored.
        setStateAndUi(1);
    }

    /** Does what the start button does (start, pause, resume, restart); nothing without a url. */
    public void onVideoStateChange() {
        if (!TextUtils.isEmpty(mUrl)) {
            clickStart();
        }
    }

    protected void clickStart() {
        if (TextUtils.isEmpty(mUrl)) {
            Toast.makeText(getContext(), R.string.no_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // A view that does not hold the slot gets no player, so it falls through to a fresh start.
        VideoPlayer player = mVideoManager.listener() == this ? mVideoManager.getMediaPlayer() : null;
        if (mCurrentState == 2 && player != null) {
            player.pause();
            setStateAndUi(5);
            fire(mIfCurrentIsFullscreen ? 4 : 3);
        } else if (mCurrentState == 5 && player != null) {
            player.start();
            setStateAndUi(2);
            fire(mIfCurrentIsFullscreen ? 6 : 5);
        } else if (mCurrentState != 1 && mCurrentState != 3) {
            fire(mCurrentState == 7 ? 2 : 1);
            startPlayLogic();
        }
    }

    /** Sends event n of Logger2 (in its declaration order, 0 = onPrepared) to the callback. */
    protected void fire(int n) {
        Logger2 c = mVideoAllCallBack;
        if (c == null) {
            return;
        }
        switch (n) {
            case 0: c.onPrepared(mUrl, mObjects); break;
            case 1: c.onClickStartIcon(mUrl, mObjects); break;
            case 2: c.onClickStartError(mUrl, mObjects); break;
            case 3: c.onClickStop(mUrl, mObjects); break;
            case 4: c.onClickStopFullscreen(mUrl, mObjects); break;
            case 5: c.onClickResume(mUrl, mObjects); break;
            case 6: c.onClickResumeFullscreen(mUrl, mObjects); break;
            case 7: c.onClickSeekbar(mUrl, mObjects); break;
            case 8: c.onClickSeekbarFullscreen(mUrl, mObjects); break;
            case 9: c.onAutoComplete(mUrl, mObjects); break;
            case 10: c.onEnterFullscreen(mUrl, mObjects); break;
            case 11: c.onQuitFullscreen(mUrl, mObjects); break;
            case 17: c.onPlayError(mUrl, mObjects); break;
            case 18: c.onClickStartThumb(mUrl, mObjects); break;
            case 19: c.onClickBlank(mUrl, mObjects); break;
            // Any unlisted number, such as the 20 sent by onClick, goes to onClickBlankFullscreen.
            default: c.onClickBlankFullscreen(mUrl, mObjects); break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            clickStart();
        } else if (id == R.id.fullscreen) {
            // On the original player isFullscreen is also true while its copy is shown, so the
            // button toggles from either view.
            if (isFullscreen()) {
                exitFullscreen();
            } else {
                startWindowFullscreen(getContext(), false, true, true);
            }
        } else if (id == R.id.back) {
            // Back acts only on a full-window copy.
            if (mNormalPlayer != null) {
                exitFullscreen();
            }
        } else if (id == R.id.thumb) {
            // The thumbnail starts playback only in states 0 and 6.
            if (mCurrentState == 0 || mCurrentState == 6) {
                fire(18);
                clickStart();
            }
        } else if (id == R.id.surface_container) {
            fire(mIfCurrentIsFullscreen ? 20 : 19);
            // Visibility is judged by the bottom bar, or by the top bar when there is no bottom
            // bar, and then flipped; with neither bar the controls are shown.
            View bar = mBottomContainer != null ? mBottomContainer : mTopContainer;
            setControlsVisible(bar == null || bar.getVisibility() != VISIBLE);
        }
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        // Always cancelled first, so at most one progress task is queued.
        removeCallbacks(progressTask);
        if (state == 2 || state == 3) {
            // Posted rather than run directly, so the first refresh runs on a later pass of the
            // message loop.
            post(progressTask);
        }
        show(mLoadingProgressBar, state == 1 || state == 3);
        show(mThumbImageView, state == 0 || state == 1 || state == 6 || state == 7);
        if (state == 0 && mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setSecondaryProgress(0);
        }
        if (state == 2) {
            // The playing state goes through this overridable hook; the base version shows the
            // bars, which arms auto-hide.
            changeUiToPlayingShow();
        } else {
            setControlsVisible(true);
        }
        updateStartImage();
    }

    public void changeUiToPlayingShow() {
        setControlsVisible(true);
    }

    protected void setControlsVisible(boolean visible) {
        show(mTopContainer, visible);
        show(mBottomContainer, visible);
        // Any earlier hide is cancelled, so the 2.5 s delay counts from the latest show.
        removeCallbacks(hideControlsTask);
        if (visible && mCurrentState == 2) {
            postDelayed(hideControlsTask, 2500);
        }
    }

    protected void updateStartImage() {
        if (mStartButton != null) {
            mStartButton.setImageResource(mCurrentState == 2 ? R.drawable.video_click_pause_selector
                    : R.drawable.video_click_play_selector);
        }
    }

    /* ---- media events from AppContextHolder ---- */

    @Override
    public void onPrepared(boolean actionBar) {
        // Uses the manager's player without checking the slot; the state check limits this to a
        // view waiting in state 1.
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (mCurrentState != 1 || player == null) {
            return;
        }
        player.start();
        mHadPlay = true;
        setStateAndUi(2);
        fire(0);
    }

    @Override
    public void onAutoCompletion() {
        // A natural end: state 6 brings back the thumbnail, and clearing the container removes the
        // last frame.
        setStateAndUi(6);
        if (mTextureViewContainer != null) {
            mTextureViewContainer.removeAllViews();
        }
        fire(9);
    }

    @Override
    public void onCompletion() {
        // Also how a view learns it lost the slot (startPlayLogic), and how stop() finishes; the
        // player is not released here.
        setStateAndUi(0);
        if (mTextureViewContainer != null) {
            mTextureViewContainer.removeAllViews();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Only positive percentages update the secondary progress.
        if (mProgressBar != null && percent > 0) {
            mProgressBar.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onErrorEvent(int what, int extra) {
        // Codes 38 and -38 are dropped without a state change; any other error moves to state 7
        // and reports event 17.
        if (what != 38 && what != -38) {
            setStateAndUi(7);
            fire(17);
        }
    }

    @Override
    public void onInfoEvent(int what, int extra) {
        // 701 saves the current state and, once playback has started and the state is neither 0
        // nor 1, switches to buffering; 702 restores the saved state under the same condition. For
        // example, playing (2) becomes 3 on 701 and returns to 2 on 702.
        if (what == 701) {
            mBufferingBackupState = mCurrentState;
            if (mHadPlay && mCurrentState != 1 && mCurrentState > 0) {
                setStateAndUi(3);
            }
        } else if (what == 702 && mBufferingBackupState != -1) {
            if (mHadPlay && mCurrentState != 1 && mCurrentState > 0) {
                setStateAndUi(mBufferingBackupState);
            }
            mBufferingBackupState = -1;
        }
    }

    /** The screen is paused: a playing video pauses (and resumes with onVideoResume). */
    @Override
    public void onVideoPause() {
        // A view the user had already paused gets no flag, so onVideoResume leaves it paused.
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (mCurrentState == 2 && player != null) {
            player.pause();
            mPausedBySystem = true;
            setStateAndUi(5);
        }
    }

    @Override
    public void onVideoResume() {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        if (mPausedBySystem && mCurrentState == 5 && player != null) {
            player.start();
            setStateAndUi(2);
        }
        // Cleared on every resume, even when nothing was restarted.
        mPausedBySystem = false;
    }

    /** Stops this view's playback and shows it as new. */
    public void stop() {
        // Only the slot holder releases the shared player; any other view only resets its UI.
        if (mVideoManager.listener() == this) {
            mVideoManager.setListener(null);
            mVideoManager.releaseMediaPlayer();
        }
        onCompletion();
    }

    public void reset() {
        stop();
        // Unlike stop, also forgets that playback started, so buffering events are ignored until
        // the video plays again.
        mHadPlay = false;
    }

    /* ---- progress ---- */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTouchingProgressBar = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTouchingProgressBar = false;
        VideoPlayer player = mVideoManager.listener() == this ? mVideoManager.getMediaPlayer() : null;
        if (player != null && (mCurrentState == 2 || mCurrentState == 5)) {
            // Converts percent back to ms in long: 25% of 180000 ms seeks to 45000.
            player.seekTo((long) seekBar.getProgress() * getDuration() / 100);
            fire(mIfCurrentIsFullscreen ? 8 : 7);
        }
        // Shows the bars and rearms auto-hide after every drag, whether or not a seek happened.
        setControlsVisible(true);
    }

    public int getCurrentPositionWhenPlaying() {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        // The position is read only while playing, buffering or paused; in any other case it is 0.
        if (player != null && (mCurrentState == 2 || mCurrentState == 3 || mCurrentState == 5)) {
            return (int) player.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        VideoPlayer player = mVideoManager.getMediaPlayer();
        // 0 in state 0 or without a player; otherwise the player's duration, narrowed to int.
        return player != null && mCurrentState != 0 ? (int) player.getDuration() : 0;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /* ---- surface ---- */

    protected void addTextureView() {
        if (mTextureViewContainer == null) {
            return;
        }
        // Each start gets a new TextureView. Removing the old one lets its surface texture be
        // destroyed and its Surface released through onSurfaceTextureDestroyed.
        mTextureViewContainer.removeAllViews();
        TextureView textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        mTextureViewContainer.addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        // The manager draws the video onto this surface from now on.
        mVideoManager.setDisplay(mSurface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        mVideoManager.releaseSurface(mSurface);
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /* ---- full window ---- */

    /**
     * Shows a copy of this player over the whole window and hands the playback to it. statusBar
     * hides the status bar; fullFlag (or setLockLand) turns the screen to landscape.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean fullFlag, boolean actionBar,
            boolean statusBar) {
        // The context must be an Activity; any other context throws ClassCastException at this
        // cast.
        Activity activity = (Activity) context;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Only one full-window player per activity: an existing one under the shared id is removed
        // first.
        View old = content.findViewById(R.id.video_full_id);
        if (old != null) {
            content.removeView(old);
        }
        GSYBaseVideoPlayer full;
        try {
            // The subclass needs a public constructor taking only a Context; without one the copy
            // fails and null is returned.
            full = getClass().getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        full.setId(R.id.video_full_id);
        // The back link is how exitFullscreen and isFullscreen find the original again.
        full.mNormalPlayer = this;
        full.mUrl = mUrl;
        full.mObjects = mObjects;
        full.mMapHeadData = mMapHeadData;
        full.mLooping = mLooping;
        full.mSpeed = mSpeed;
        full.mLockLand = mLockLand;
        // The started flag and the pending buffering state travel with the copy, so buffering
        // events keep working there.
        full.mHadPlay = mHadPlay;
        full.mBufferingBackupState = mBufferingBackupState;
        full.mVideoAllCallBack = mVideoAllCallBack;
        full.setIfCurrentIsFullscreen(true);
        if (mTitleTextView != null) {
            setText(full.mTitleTextView, mTitleTextView.getText().toString());
        }
        content.addView(full, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (fullFlag || mLockLand) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The slot, and the texture with it, moves only if this view holds it; a view that never
        // started shows an idle copy.
        if (mVideoManager.listener() == this) {
            mVideoManager.setListener(full);
            full.addTextureView();
            if (mTextureViewContainer != null) {
                mTextureViewContainer.removeAllViews();
            }
        }
        // This view stops updating its bars. The copy runs its own progress task through
        // setStateAndUi when it is playing.
        removeCallbacks(progressTask);
        full.setStateAndUi(mCurrentState);
        fire(10);
        return full;
    }

    /** Brings the playback back from the full-window copy (called on this player). */
    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        if (gsyVideoPlayer != null) {
            // Takes over what the copy learned while it was full window, so a video started there
            // counts as started here.
            mHadPlay = gsyVideoPlayer.mHadPlay;
            mBufferingBackupState = ((GSYBaseVideoPlayer) gsyVideoPlayer).mBufferingBackupState;
            // If another view took the slot in the meantime, this view only adopts the state.
            if (mVideoManager.listener() == gsyVideoPlayer) {
                mVideoManager.setListener(this);
                addTextureView();
            }
            // Adopts the copy's state, which restarts the progress updates here if the copy was
            // playing.
            setStateAndUi(gsyVideoPlayer.mCurrentState);
        }
    }

    /** True while this player or a full-window copy of it is shown full window. */
    public boolean isFullscreen() {
        return mIfCurrentIsFullscreen || findFullscreenCopy() != null;
    }

    private GSYBaseVideoPlayer findFullscreenCopy() {
        if (getContext() instanceof Activity) {
            View full = ((Activity) getContext()).findViewById(R.id.video_full_id);
            // Matched by the back link, so another player's copy on the same screen does not
            // count.
            if (full instanceof GSYBaseVideoPlayer && ((GSYBaseVideoPlayer) full).mNormalPlayer == this) {
                return (GSYBaseVideoPlayer) full;
            }
        }
        return null;
    }

    /** Leaves full window: on the copy, or on the player it was made from. */
    public void exitFullscreen() {
        // On the original, the call forwards to its copy, or does nothing when no copy is shown.
        if (mNormalPlayer == null) {
            GSYBaseVideoPlayer full = findFullscreenCopy();
            if (full != null) {
                full.exitFullscreen();
            }
            return;
        }
        Activity activity = (Activity) getContext();
        removeCallbacks(progressTask);
        // The copy removes itself from the content view before handing back.
        ViewGroup vp = (ViewGroup) getParent();
        if (vp != null) {
            vp.removeView(this);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int orientation = activity.getRequestedOrientation();
        // Any landscape request is turned back to portrait, including one the screen already had
        // before entering full window.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The copy is already detached at this point, so the original re-adds its own TextureView
        // when it gets the slot back.
        mNormalPlayer.resolveNormalVideoShow(this, vp, (GSYVideoPlayer) this);
        // The copy fires the quit event through the callback it inherited.
        fire(11);
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

    /* ---- setters and getters ---- */

    public void setVideoAllCallBack(Logger2 callBack) {
        mVideoAllCallBack = callBack;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    public void setLockLand(boolean lockLand) {
        mLockLand = lockLand;
    }

    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public ImageView getThumbImageView() {
        return mThumbImageView;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getStartButton() {
        return mStartButton;
    }

    protected static void show(View view, boolean visible) {
        if (view != null) {
            // INVISIBLE rather than GONE, so hiding the controls does not change the layout.
            view.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }
}
