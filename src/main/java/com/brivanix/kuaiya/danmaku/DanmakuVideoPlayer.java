/*
 * Adds a scrolling comment (danmaku) overlay to the standard video player that follows the video's
 * play, pause, seek and completion, plus share, praise, restart and send-comment controls. After
 * the video is prepared, the comment list for resId is requested over the network and stored once
 * by setDanmakuList. retryLoadDanmaku polls once a second until the list is stored or six retries
 * pass, then prepares the overlay with a parser built from it. The overlay's prepared callback
 * starts drawing, applies any seek saved while it was not ready and syncs visibility with
 * mDanmakuShow. Entering fullscreen copies state, callbacks, list and position to the new player;
 * returning copies show flag, praise state and position back and releases the fullscreen player's
 * overlay.
 */
package com.brivanix.kuaiya.danmaku;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.mvkPlayer.video.GSYBaseVideoPlayer;
import com.brivanix.kuaiya.mvkPlayer.video.StandardGSYVideoPlayer;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.utils.DebugLog;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.UserSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带弹幕的视频播放VideoView
 */
public class DanmakuVideoPlayer extends StandardGSYVideoPlayer {

    // 弹幕列表是否已设置：0 未设置，1 已设置
    private volatile int danmakuLoadState;

    /**
     * Overlay view. It is looked up in init before initDanmaku runs, so the draw callback and the
     * cache stuffer proxy attach to it.
     */
    private IDanmakuView danmakuView;

    /**
     * Parser built from the last downloaded list. It is set as a side effect of parseDanmakuString
     * and cleared by releaseDanmaku, so it is null until a non-empty list has been parsed.
     */
    private BaseDanmakuParser parser;

    /**
     * Drawing settings made in initDanmaku and passed to prepare together with the parser.
     */
    private DanmakuContext danmakuContext;

    private View completionNoRemView;

    private View completionNoRemBigView;
    private View restartView;
    private View shareView;
    private View bigShareView;
    private View bigRestartView;

    private EditText danmakuEditText;
    private Button submitDanmakuButton;
    private ImageView danmakuSwitch;
    private ImageView shareImage;
    private ImageView praiseImage;

    /**
     * Position in ms to seek the overlay to once it is prepared; -1 means none is pending, and the
     * prepared callback resets it to -1 after applying it.
     */
    private long danmakuStartSeekPosition = -1;
    private boolean zan = false; // 是否赞了
    private DanmakuController danmakuCallback;
    private String resId; // 视频id
    /**
     * True after playback ended on its own. It decides which completion panel is shown and is
     * carried over between the fullscreen and normal players.
     */
    private boolean haveAutoCompletion;

    /**
     * When false, the share and praise icons stay hidden even in fullscreen.
     */
    private boolean showAction = true;

    private PositionListener actionCallback;

    /**
     * Raw list response, kept so it can be parsed at prepare time and handed to a fullscreen
     * player; null after release.
     */
    private String danmakuList;

    /**
     * Counts calls to retryLoadDanmaku since the last prepare. Once it passes 6, later calls load
     * immediately instead of waiting.
     */
    private int seekRetryCount;

    public BaseDanmakuParser getParser() {
        return parser;
    }

    public DanmakuContext getDanmakuContext() {
        return danmakuContext;
    }

    public IDanmakuView getDanmakuView() {
        return danmakuView;
    }

    public long getDanmakuStartSeekPosition() {
        return danmakuStartSeekPosition;
    }

    public void setDanmakuStartSeekPosition(long danmakuStartSeekPosition) {
        this.danmakuStartSeekPosition = danmakuStartSeekPosition;
    }

    public void setShare(boolean show) {
        shareView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean getDanmaKuShow() {
        return mDanmakuShow;
    }

    public boolean isZan() {
        return zan;
    }

    @Override
    protected void updateStartImage() {
        super.updateStartImage();
        // State 2 resumes a paused overlay. Every other state, 7 included, shows the play icons
        // and pauses a prepared overlay, so the two remaining branches act alike.
        if (mCurrentState == 2) {
            mStartButton.setImageResource(R.drawable.hc_video_stop_btn);
            mCenterStartButton.setImageResource(R.drawable.jc_click_pause_selector);
            // 恢复弹幕
            if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
                danmakuView.resume();
            }
        } else if (mCurrentState == 7) {
            mStartButton.setImageResource(R.drawable.hc_video_play);
            mCenterStartButton.setImageResource(R.drawable.jc_click_play_selector);
            if (danmakuView != null && danmakuView.isPrepared()) {
                danmakuView.pause();
            }
        } else {
            mStartButton.setImageResource(R.drawable.hc_video_play);
            mCenterStartButton.setImageResource(R.drawable.jc_click_play_selector);
            if (danmakuView != null && danmakuView.isPrepared()) {
                danmakuView.pause();
            }
        }
    }

    @Override
    public void setIfCurrentIsFullscreen(boolean fullscreen) {
        super.setIfCurrentIsFullscreen(fullscreen);
        // Share and praise icons appear only when fullscreen and showAction are both true.
        if (mIfCurrentIsFullscreen && showAction) {
            shareImage.setVisibility(View.VISIBLE);
            praiseImage.setVisibility(View.VISIBLE);
        } else {
            shareImage.setVisibility(View.GONE);
            praiseImage.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the praise flag and swaps the icon; called on each toggle in onClick and when copying
     * state between players.
     */
    public void setZan(boolean zan) {
        this.zan = zan;
        if (this.zan) {
            praiseImage.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.whole_icon_praise_sel));
        } else {
            praiseImage.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.whole_icon_praise_nor));
        }
        praiseImage.invalidate();
    }

    public DanmakuVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuVideoPlayer(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The overlay must be looked up before initDanmaku, which hands it to the cache stuffer
        // proxy and registers the draw callback on it.
        danmakuView = (DanmakuView) findViewById(R.id.danmaku);
        initDanmaku();
        initHook();
        shareImage = ((ImageView) findViewById(R.id.iv_share));
        praiseImage = ((ImageView) findViewById(R.id.iv_praise));
        mSendDanmakuButton = ((ImageView) findViewById(R.id.iv_send_danmaku));
        mDanmakuBar = findViewById(R.id.ll_danmaku_bar);
        danmakuEditText = ((EditText) findViewById(R.id.et_danmaku));
        submitDanmakuButton = ((Button) findViewById(R.id.btn_submit_danmaku));

        danmakuSwitch = ((ImageView) findViewById(R.id.iv_danmaku_switch));

        completionNoRemView = findViewById(R.id.ll_completion_no_rem);
        completionNoRemBigView = findViewById(R.id.ll_completion_no_rem_big);

        restartView = findViewById(R.id.ll_restart);
        shareView = findViewById(R.id.ll_share);

        bigRestartView = findViewById(R.id.ll_big_restart);
        bigShareView = findViewById(R.id.ll_big_share);


        // Listeners are attached only after every view above has been looked up, since they
        // reference those fields.
        initClickListeners();
        setCustomCompletionCenterUi(true);
    }


    private void initClickListeners() {

        submitDanmakuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked first; without a session the login screen is opened and nothing
                // is sent.
                if (!checkLogin(true)) {
                    return;
                }
                if (TextUtils.isEmpty(danmakuEditText.getText())) {
                    Toast.makeText(mContext, R.string.dm_res_commend_toast_text_empty, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Text that is only whitespace gets its own toast. Otherwise the untrimmed
                    // text is sent, the field is cleared and the bar is hidden, so " hi " is sent
                    // with its spaces.
                    if (!TextUtils
                            .isEmpty(danmakuEditText.getText().toString().trim())) {
                        sendDanmaku(danmakuEditText.getText().toString());
                        danmakuEditText.setText("");
                        mDanmakuBar.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(mContext,
                                R.string.hc_send_no_space_chat,
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        danmakuSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips mDanmakuShow, the switch icon and the overlay together, and tells the
                // callback which way it went.
                if (mDanmakuShow) {
                    mDanmakuShow = false;
                    danmakuSwitch.setImageResource(R.drawable.video_icon_barrage_nor);
                    danmakuView.hide();
                    if (danmakuCallback != null) {
                        danmakuCallback.onDanmakuClosed();
                    }
                } else {
                    mDanmakuShow = true;
                    danmakuSwitch.setImageResource(R.drawable.video_icon_barrage_sel);
                    danmakuView.show();
                    if (danmakuCallback != null) {
                        danmakuCallback.onDanmakuOpened();
                    }
                }
            }
        });

        mSendDanmakuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDanmakuBar
                        .getVisibility() == View.VISIBLE) {
                    mDanmakuBar.setVisibility(View.GONE);
                } else {
                    mDanmakuBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // completion
        completionNoRemView.setOnClickListener(this);
        // Completion, restart and share views route to this class's onClick, which switches on the
        // view id.
        completionNoRemBigView.setOnClickListener(this);

        restartView.setOnClickListener(this);
        shareView.setOnClickListener(this);

        bigRestartView.setOnClickListener(this);
        bigShareView.setOnClickListener(this);

        // danmaku share praise
        shareImage.setOnClickListener(this);
        praiseImage.setOnClickListener(this);
    }

    /**
     * Returns true when a user session exists. With hasGoAhead set and no session, it also opens
     * the login screen with the extras login and isFinish set to true, and still returns false so
     * the caller stops.
     */
    public boolean checkLogin(boolean hasGoAhead) {
        boolean res = !UserSession.getInstance().isNotLoggedIn();
        if (!res && hasGoAhead) {

            Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            intent.putExtra("isFinish", true);
            mContext.startActivity(intent);
        }
        return res;
    }

    private void initDanmaku() {

        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(1, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);

        // The proxy wraps the overlay view and is set as the cache stuffer's proxy next to a
        // SpannedCacheStuffer.
        CacheStufferProxy cacheStuffer = new CacheStufferProxy(danmakuView);
        danmakuContext = DanmakuContext.create();
        danmakuContext.setDanmakuStyle(2, new float[]{3.0f})
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f)
                .setScaleTextSize(1.2f)
                .setCacheStuffer(new SpannedCacheStuffer(), cacheStuffer)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        if (danmakuView != null) {
            // Fires after the overlay's prepare call. It starts drawing, applies a seek saved
            // while the overlay was not ready, then syncs visibility.
            danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared() {
                    if (getDanmakuView() != null) {
                        getDanmakuView().start();

                        // The position is reset after use so a later prepare does not replay the
                        // same seek.
                        if (getDanmakuStartSeekPosition() != -1) {
                            seekDanmaku(DanmakuVideoPlayer.this, getDanmakuStartSeekPosition());
                            setDanmakuStartSeekPosition(-1);
                        }
                        // sync danmaku show or not
                        syncDanmakuVisibility();
                    }
                }

                @Override
                public void updateTimer(DanmakuTimer timer) {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {

                }

                @Override
                public void drawingFinished() {
                }
            });
            danmakuView.enableDanmakuDrawingCache(true);
        }
    }

    private void initHook() {
    }

    @Override
    public void onPrepared(boolean actionBar) {
        super.onPrepared(actionBar);
        // The retry count is reset before the first retryLoadDanmaku call, which runs at once. If
        // a list is already stored, the overlay is prepared now; otherwise polling starts and
        // loadDanmakuList below fills the list in.
        seekRetryCount = 0;
        retryLoadDanmaku(this);
        setHaveAutoCompletion(false);
        loadDanmakuList();
    }

    private void loadDanmakuList() {
        // On success the raw text goes to setDanmakuList, which keeps only the first list. On
        // failure nothing is stored, so once the retries run out the overlay is prepared from
        // whatever parser is set, or from the empty one when none is.
        UserApi.getDanmaku(resId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setDanmakuList(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 加载失败
            }
        });
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        if (danmakuView != null && danmakuView.isPrepared()) {
            danmakuView.pause();
        }
    }

    @Override
    public void onVideoResume() {
        super.onVideoResume();
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();
        }
        // Resuming hides any completion panel.
        setHaveAutoCompletion(false);
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        // Releasing resets the list state, so the next prepare fetches and waits for a fresh list.
        releaseDanmaku(this);
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        setHaveAutoCompletion(true);
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        // seek
        int progress = mProgressBar.getProgress();
        // The bar holds a percentage, so the target is progress × duration / 100; for example, 25
        // with a 200000 ms video gives 50000 ms. A ready overlay seeks now, while one not yet
        // prepared stores the position for its prepared callback.
        int newPosition = progress * getDuration() / 100;
        if (mHadPlay && getDanmakuView() != null && getDanmakuView().isPrepared()) {
            seekDanmaku(this, newPosition);
        } else if (mHadPlay && getDanmakuView() != null && !getDanmakuView().isPrepared()) {
            setDanmakuStartSeekPosition(newPosition);
        }
    }

    public void setDanmakuList(String danmaku) {
        // Only the first list after a release is kept: state 0 becomes 1, and later calls are
        // ignored until releaseDanmaku sets it back to 0. State 1 is what stops retryLoadDanmaku
        // from waiting.
        if (danmakuLoadState == 0) {
            danmakuLoadState = 1;
            danmakuList = danmaku;
        }
    }

    @Override
    public void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        // The switch button is shown in the playing UI only while comments are on.
        if (mDanmakuShow) {
            danmakuSwitch.setVisibility(View.VISIBLE);
        } else {
            danmakuSwitch.setVisibility(View.GONE);
        }
    }

    public void setHaveAutoCompletion(boolean have) {
        haveAutoCompletion = have;
        // Fullscreen shows the big completion panel and the normal view the small one; clearing
        // the flag hides both.
        if (haveAutoCompletion) {
            if (mIfCurrentIsFullscreen) {
                completionNoRemView.setVisibility(View.GONE);
                completionNoRemBigView.setVisibility(View.VISIBLE);
            } else {
                completionNoRemView.setVisibility(View.VISIBLE);
                completionNoRemBigView.setVisibility(View.GONE);
            }
        } else {
            completionNoRemView.setVisibility(View.GONE);
            completionNoRemBigView.setVisibility(View.GONE);
        }
    }

    public boolean isHaveAutoCompletion() {
        return haveAutoCompletion;
    }

    public boolean setUp(String url, String resId, Object... objects) {
        boolean rlt = super.setUp(url, objects);
        // resId is used later to fetch and post comments. In normal mode the back button is
        // hidden.
        this.resId = resId;
        if (mIfCurrentIsFullscreen) {
            mFullscreenButton.setImageResource(R.drawable.video_icon_shrink);
        } else {
            mFullscreenButton.setImageResource(R.drawable.video_icon_extend);
            if (mBackButton != null) {
                mBackButton.setVisibility(View.GONE);
            }
        }
        return rlt;
    }

    public void setmNoRecShareView(boolean showShare) {
        if (showShare) {
            bigShareView.setVisibility(View.VISIBLE);
        } else {
            // Without share, the restart view is centred in its parent; this cast requires its
            // layout params to be RelativeLayout ones.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigRestartView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            bigRestartView.setLayoutParams(layoutParams);

            bigShareView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void resolveNormalVideoShow(View clickView, ViewGroup view, GSYVideoPlayer player) {
        super.resolveNormalVideoShow(clickView, view, player);
        // player is the fullscreen instance being left. Its show flag and praise state are copied
        // back. Only when its overlay was prepared is this overlay seeked to its position and its
        // overlay released. Its completion flag is copied last.
        if (player != null) {
            DanmakuVideoPlayer dmVideoPlayer = (DanmakuVideoPlayer) player;
            setDanmaKuShow(dmVideoPlayer.getDanmaKuShow());
            setZan(dmVideoPlayer.isZan());

            if (dmVideoPlayer.getDanmakuView() != null && dmVideoPlayer.getDanmakuView().isPrepared()) {
                seekDanmaku(DanmakuVideoPlayer.this, dmVideoPlayer.getCurrentPositionWhenPlaying());
                syncDanmakuVisibility();
                releaseDanmaku(dmVideoPlayer);
            }
            setHaveAutoCompletion(dmVideoPlayer.isHaveAutoCompletion());

        }
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean fullFlag, boolean actionBar,
            boolean statusBar) {
        // The new player gets the current position as a pending seek, because its overlay is not
        // yet prepared. retryLoadDanmaku runs before setDanmakuList, so if its state is still 0 it
        // schedules a retry, and the list set just after lets that retry prepare the overlay a
        // second later.
        GSYBaseVideoPlayer gsyBaseVideoPlayer = super.startWindowFullscreen(context, fullFlag, actionBar, statusBar);
        if (gsyBaseVideoPlayer != null) {
            DanmakuVideoPlayer danmakuVideoPlayer = (DanmakuVideoPlayer) gsyBaseVideoPlayer;
            danmakuVideoPlayer.setDanmakuStartSeekPosition(
                    getCurrentPositionWhenPlaying());
            danmakuVideoPlayer.setDanmaKuShow(getDanmaKuShow());
            danmakuVideoPlayer.setZan(isZan());
            danmakuVideoPlayer.setDanmakuCallBack(danmakuCallback);
            danmakuVideoPlayer.setResId(resId);
            danmakuVideoPlayer.setHaveAutoCompletion(haveAutoCompletion);
            // reload danmaku
            danmakuVideoPlayer.retryLoadDanmaku(danmakuVideoPlayer);
            danmakuVideoPlayer.setDanmakuList(danmakuList);
        }
        return gsyBaseVideoPlayer;
    }

    @Override
    public int getLayoutId() {
        return R.layout.danmaku_video_mkv_standard;
    }

    @Override
    public void onInfoEvent(final int what, final int extra) {
        super.onInfoEvent(what, extra);
        if (danmakuCallback != null) {
            // 701: buffering start, 702: buffering end
            if (what == 701) {
                danmakuCallback.onBufferingStart();
            } else if (what == 702) {
                danmakuCallback.onBufferingEnd();
            }
        }
    }

    @Override
    public void onErrorEvent(int what, int extra) {
        super.onErrorEvent(what, extra);
        // error callback ,pause video ,hide menu
        if (what != 38 && what != -38) {
            if (danmakuCallback != null) {
                danmakuCallback.onBufferingStart();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_praise:
                // 赞
                if (danmakuCallback != null) {
                    danmakuCallback.onPraise();
                }
                setZan(!isZan());
                break;
            case R.id.iv_share:
            case R.id.ll_share:
            case R.id.ll_big_share:
                // All three share views report action 1 to the position listener, then notify the
                // comment callback.
                if (actionCallback != null) {
                    actionCallback.onAction(1);
                }
                if (danmakuCallback != null) {
                    danmakuCallback.onShare();
                }
                break;
            case R.id.ll_restart:
            case R.id.ll_big_restart:
                // 重新播放
                mStartButton.performClick();
                mCenterStartButton.performClick();
                break;
            default:
                break;
        }
    }


    public void sendDanmaku(String comment) {
        // A pid of 0 means no pid field is sent.
        sendDanmakuWithPid(comment, 0);
    }

    public void sendDanmakuWithPid(final String comment, int pid) {

        // This login check also applies to callers other than the submit button.
        if (!ChatMessageManager.getInstance(mContext).checkLoginOrPrompt(true)) {
            return;
        }
        int currentTime = getCurrentPositionWhenPlaying();
        JSONObject object = new JSONObject();
        try {
            // dt is sent in whole seconds, so 65432 ms becomes 65. The color 16777215 is 0xFFFFFF.
            object.put("dt", currentTime / 1000);
            object.put("type", 1);
            object.put("fz", 16);
            object.put("color", 16777215);
            object.put("comment", comment);
            if (pid != 0) {
                object.put("pid", pid);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the post still goes out with whatever fields were
            // set.
            e.printStackTrace();
        }
        UserApi.postDanmaku(resId, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(mContext, R.string.send_damu_success, Toast.LENGTH_SHORT)
                        .show();

                if (danmakuCallback != null) {
                    DmDanmakuModel model = DmDanmakuModel.parse(response);
                    danmakuCallback.onDanmakuSent(model);
                }

                // show the sent danmaku locally
                BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(1);
                // A type 1 item is drawn locally only when the view and a parser exist, since its
                // text size needs the parser's display density.
                if (danmaku != null && danmakuView != null && parser != null) {
                    danmaku.text = comment;
                    danmaku.padding = 5;
                    danmaku.priority = 0;
                    danmaku.setTime(danmakuView.getCurrentTime() + 1200);
                    // With density 3.0 the size is 16 × 2.4 = 38.4. Text colour -1 is opaque white
                    // and shadow -16777216 is opaque black.
                    danmaku.textSize = (16 * (parser.getDisplayer().getDensity() - 0.6f));
                    danmaku.textColor = (-1);
                    danmaku.textShadowColor = -16777216;
                    danmaku.isLive = true;
                    danmaku.borderColor = -371365;
                    danmakuView.addDanmaku(danmaku);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 加载失败
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode >= 500) {
                    Toast.makeText(mContext, R.string.damu_no_support, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(mContext, R.string.send_damu_fail, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * 等待弹幕列表，最多重试6次后加载弹幕
     */
    private void retryLoadDanmaku(final DanmakuVideoPlayer player) {
        // Counting starts from 1 after the reset in onPrepared, so up to six delayed retries, one
        // second apart, wait for the list. The seventh call, or any call once the list is stored,
        // prepares the overlay if it is not already prepared.
        seekRetryCount++;
        if (danmakuLoadState == 0 && seekRetryCount <= 6) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLoadDanmaku(player);
                }
            }, 1000);
        } else {
            if (player.getDanmakuView() != null && !player.getDanmakuView().isPrepared()) {
                // Without a list the parser field stays null: the empty parser is prepared then.
                BaseDanmakuParser emptyParser = parseDanmakuString(danmakuList);
                player.getDanmakuView().prepare(player.getParser() != null ? player.getParser() : emptyParser,
                        player.getDanmakuContext());
            }
        }
    }

    /**
     * 释放弹幕
     */
    private void releaseDanmaku(DanmakuVideoPlayer player) {
        // List state, parser and stored list are reset before the view is released, so the next
        // prepare waits for and parses a fresh list.
        player.danmakuLoadState = 0;
        player.parser = null;
        player.danmakuList = null;
        if (player != null && player.getDanmakuView() != null) {
            DebugLog.debug("release Danmaku!");
            player.getDanmakuView().release();
        }
    }

    /**
     * seek弹幕
     */
    private void seekDanmaku(DanmakuVideoPlayer player, long seekTime) {
        // Seeks are dropped unless a media player exists, playback has started and the overlay is
        // prepared.
        if (mVideoManager.getMediaPlayer() != null) {
            if (mHadPlay && player.getDanmakuView() != null && player.getDanmakuView()
                    .isPrepared()) {
                player.getDanmakuView().seekTo(Long.valueOf(seekTime));
            }
        }
    }

    private void syncDanmakuVisibility() {
        // Posted to the view's queue, so it runs after the current work. It calls show or hide
        // only when the overlay's state differs from mDanmakuShow, and sets the switch icon either
        // way.
        post(new Runnable() {
            @Override
            public void run() {
                if (mDanmakuShow) {
                    if (!getDanmakuView().isShown()) {
                        getDanmakuView().show();
                    }
                    danmakuSwitch.setImageResource(R.drawable.video_icon_barrage_sel);
                } else {
                    if (getDanmakuView().isShown()) {
                        getDanmakuView().hide();
                    }
                    danmakuSwitch.setImageResource(R.drawable.video_icon_barrage_nor);
                }
            }
        });
    }

    /**
     * 创建解析器对象
     */
    private BaseDanmakuParser createParser(InputStream stream) {

        // A null stream yields a parser whose list is empty.
        if (stream == null) {
            return new BaseDanmakuParser() {

                @Override
                protected IDanmakus parse() {
                    return createEmptyDanmakus();
                }

                protected Danmakus createEmptyDanmakus() {
                    return new Danmakus();
                }
            };
        }

        // The stream is read by the loader chosen by TAG_ACFUN. A data error is only printed, and
        // the loader's data source, whatever it then holds, goes to a JsonDanmakuParser.
        ILoader loader = DanmakuLoaderFactory.create(
                DanmakuLoaderFactory.TAG_ACFUN);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new JsonDanmakuParser();
        parser.load(loader.getDataSource());
        return parser;

    }

    private BaseDanmakuParser parseDanmakuString(String danmakuString) {
        // A non-empty string replaces the parser field. An empty or null string, or one whose
        // parsing throws, leaves it as it was. Either way a new empty parser is returned as a
        // fallback.
        if (!TextUtils.isEmpty(danmakuString)) {
            try {
                parser = createParser(new ByteArrayInputStream(danmakuString.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseDanmakuParser emptyParser = new BaseDanmakuParser() {

            @Override
            protected IDanmakus parse() {
                return createEmptyDanmakus();
            }

            protected Danmakus createEmptyDanmakus() {
                return new Danmakus();
            }
        };
        return emptyParser;
    }

    public void setDanmakuCallBack(DanmakuController danmakuCallback) {
        this.danmakuCallback = danmakuCallback;
        // The same callback is also handed to setStandardVideoAllCallBack.
        setStandardVideoAllCallBack(danmakuCallback);
    }

    public void setVideoPlayerActionCallBack(PositionListener actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // The position is reported only once playback has started; for example, progress 40 of a
        // 300000 ms video reports 120000 ms.
        if (mHadPlay) {
            int progress = seekBar.getProgress();
            int newPosition = progress * getDuration() / 100;
            if (danmakuCallback != null) {
                danmakuCallback.onSeekTo(newPosition);
            }
        }
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void refreshStateUi() {
        // Re-applies the current state so the UI is rebuilt for it.
        setStateAndUi(getCurrentState());
    }

    public void setShowAction(boolean showAction) {
        this.showAction = showAction;
    }

}
