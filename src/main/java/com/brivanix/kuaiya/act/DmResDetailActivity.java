/*
 * Shows the detail page of one shared resource, with its owner, media player, like count, follow
 * state and a list of danmaku comments, and lets a signed-in user like, follow, share, comment and
 * reply. onCreate reads the intent extras and builds the views. It then fires two requests: one
 * for the resource detail and one for the owner's friend count. When the detail arrives it becomes
 * resComment, and bindDetail fills the header, starts the player for audio or video, and loads the
 * danmaku list. That list feeds both the player and the comment adapter. Clicks are guarded on
 * resComment, which stays null until that response succeeds. liked, supportCount, commentCount and
 * followState are the single source for their labels and are rewritten together with them.
 */
package com.brivanix.kuaiya.act;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.BroadCast.WifiBroadCast;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.thumb.CoverLoader;
import com.brivanix.kuaiya.thumb.CoverTag;
import com.brivanix.kuaiya.adpt.ResCommentAdapter;
import com.brivanix.kuaiya.zan.ZanRequest;
import com.brivanix.kuaiya.stat.ClickReporter;
import com.brivanix.kuaiya.stat.EventReporter;
import com.brivanix.kuaiya.danmaku.DanmakuCallback;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.DmResCommentModel;
import com.brivanix.kuaiya.data.DmZapyaUserShareModel;
import com.brivanix.kuaiya.dialog.score.ScoreDrawables;
import com.brivanix.kuaiya.es.FollowManager;
import com.brivanix.kuaiya.es.listener.OnItemActionListener;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.helper.UserIntentHelper;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.permission.PermissionActivity;
import com.brivanix.kuaiya.recordtool.activity.CropActivity;
import com.brivanix.kuaiya.remote.api.NetworkUtils;
import com.brivanix.kuaiya.remote.api.ShareApi;
import com.brivanix.kuaiya.remote.api.UrlBuilder;
import com.brivanix.kuaiya.remote.share.sdk.ShareHelper;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.DensityUtil;
import com.brivanix.kuaiya.util.TouchEventHelper;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.kuaiya.utils.VideoPlayerHelper;
import com.brivanix.kuaiya.view.LoadingDialog;
import com.brivanix.kuaiya.view.recyclerview.DmRecyclerViewWrapper;
import com.brivanix.library.app.GlobalContext;
import com.brivanix.library.log.DmLog;
import com.brivanix.library.user.Account;
import com.brivanix.library.user.AccountManager;
import com.brivanix.library.user.UserProfile;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmResDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Resource id from the "rid" extra. It keys the detail, danmaku and like requests and is
     * handed back as "resPath" in the activity result.
     */
    private String resId;
    /**
     * Owner id from the "uid" extra, replaced by an empty string when absent so it is never null.
     * It drives the follow request, friend count, share calls and the nickname fallback.
     */
    private String ownerUid;

    private ImageView avatarView;
    private ImageView verifiedMark;
    private TextView nicknameView;
    private TextView fansCountView;
    private ImageView thumbView;
    /**
     * Exactly one of these two is meant to show: the state label once followed, the button
     * otherwise.
     */
    private TextView followStateView, followButton;
    private TextView videoNameView;
    private TextView watchCountView;
    private TextView praiseCountView;
    private TextView videoCommentCountView;
    private TextView commentCountView;
    private ImageView shareView;
    private TextView newTab;
    private TextView hotTab;
    private ImageView coverImage;
    private TextView descView;
    private TextView scoreView;
    private View submitButton;
    private ResCommentAdapter commentAdapter;
    private DanmakuVideoPlayer videoPlayer;

    /**
     * Whether the current user likes this resource. It is seeded from resComment.isSponsored in
     * bindDetail, flipped only by updateZanView, and pushed to the player with setZan after each
     * change.
     */
    private boolean liked;

    /**
     * Holds the comment input and submit button. dispatchTouchEvent hands this list to
     * TouchEventHelper on every touch.
     */
    private ArrayList<View> commentViews;
    /**
     * Value of the "from" extra. It only decides the soft input mode in onCreate.
     */
    private String fromSource;
    private DmRecyclerViewWrapper commentList;
    private EditText commentInput;
    /**
     * Hint captured before any reply rewrites it, so onDanmakuSent can put it back.
     */
    private CharSequence defaultCommentHint;
    /**
     * Registered only in setupPlayer, that is, only for audio or video resources. That is why
     * onDestroy wraps the unregister in a try.
     */
    private WifiBroadCast wifiReceiver;

    private VideoPlayerHelper playerHelper;

    private int pendingCount = 0;
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Time of the last accepted share. shareResource drops taps less than 800 ms after it.
     */
    private long lastShareTime = 0;

    /**
     * Static, so one Volley queue built on the application context is reused by every instance of
     * this screen for friend-count requests.
     */
    private static RequestQueue friendCountQueue;

    private int resType = 0;

    private InputMethodManager inputMethodManager;

    /**
     * Sent back as the "change" extra when the user leaves with back.
     */
    private int changeCount = 0;

    /**
     * Sent back as the "zanChange" extra when the user leaves with back.
     */
    private int zanChangeCount = 0;


    private View videoInfoHeader;
    private View onlineRecordButton;

    /**
     * Set after the first profile bind so that loadCover runs once. Without it, a cached profile
     * and a later callback would each load it.
     */
    private boolean profileLoaded = false;
    /**
     * Starts from the "count" extra and is replaced by the danmaku list size once loaded. Each
     * sent danmaku adds one, and the value is returned as "commentCount".
     */
    private int commentCount;
    /**
     * Like count as shown. Liking adds one; unliking subtracts one but never goes below 0.
     */
    private int supportCount;
    /**
     * Stays null until loadResDetail succeeds. Every click branch that touches it checks for null
     * first.
     */
    private DmResCommentModel resComment;
    private View backButton;
    private View moreButton;
    /**
     * Follow state code. isFollowed treats 1 and 3 as followed, and a successful followUser sets
     * 3.
     */
    private int followState;
    private ProfileManager profileManager;

    /**
     * Player callbacks. Only d, o, onDanmakuSent, onShareClick and onZanClick act; every other
     * hook is left empty.
     */
    private DanmakuCallback danmakuCallback = new DanmakuCallback() {
        @Override
        public void d(String url, Object... objects) {
            // Enables the helper, which initViews creates disabled.
            playerHelper.setEnable(true);
        }

        @Override
        public void f(String url, Object... objects) {

        }

        @Override
        public void o(String url, Object... objects) {
            // Null check because playerHelper is assigned in initViews, after this field
            // initializer runs.
            if (playerHelper != null) {
                playerHelper.restoreOrientation();
            }
        }

        @Override
        public void onDanmakuPrepared() {

        }

        @Override
        public void onDanmakuStarted() {

        }

        @Override
        public void onDanmakuPaused() {

        }

        @Override
        public void onDanmakuResumed() {

        }

        @Override
        public void onDanmakuSeek(long time) {

        }

        @Override
        public void onDanmakuSent(DmDanmakuModel data) {
            // The new danmaku goes into the list, and commentCount rises in both labels. For
            // example, 4 becomes "（5）" in the header and "5" in the count view.
            commentAdapter.addItem(data);

            commentCount++;
            videoCommentCountView.setText("（" + commentCount + "）");
            commentCountView.setText(String.valueOf(commentCount));

            commentInput.setText("");
            // Clearing the tag makes the next submit send reply id 0 instead of replying to the
            // same comment again; the hint goes back to its default.
            commentInput.setTag(null);
            commentInput.setHint(defaultCommentHint);
        }

        @Override
        public void a(String url, Object... objects) {

        }

        @Override
        public void b(String url, Object... objects) {

        }

        @Override
        public void c(String url, Object... objects) {

        }

        @Override
        public void e(String url, Object... objects) {

        }

        @Override
        public void g(String url, Object... objects) {

        }

        @Override
        public void h(String url, Object... objects) {

        }

        @Override
        public void i(String url, Object... objects) {

        }

        @Override
        public void j(String url, Object... objects) {

        }

        @Override
        public void k(String url, Object... objects) {

        }

        @Override
        public void l(String url, Object... objects) {

        }

        @Override
        public void m(String url, Object... objects) {

        }

        @Override
        public void n(String url, Object... objects) {

        }

        @Override
        public void p(String url, Object... objects) {

        }

        @Override
        public void q(String url, Object... objects) {

        }

        @Override
        public void r(String url, Object... objects) {

        }

        @Override
        public void s(String url, Object... objects) {

        }

        @Override
        public void onPlayEvent(int type, String url, Object... objects) {

        }

        @Override
        public void onDanmakuShown() {

        }

        @Override
        public void t(String url, Object... objects) {

        }

        @Override
        public void onShareClick() {

            // Share and like from the player follow the same rule as the header buttons: a guest
            // is sent to the login screen and nothing else happens.
            if (!checkLoggedIn(true)) {
                return;
            }
            shareResource(resComment);
        }

        @Override
        public void onZanClick() {
            if (!checkLoggedIn(true)) {
                return;
            }
            toggleZan();
        }

        @Override
        public void onDanmakuHidden() {

        }

        @Override
        public void onStateChanged(int before, int after) {

        }

        @Override
        public void u(String url, Object... objects) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window format is set before setContentView so it applies when the layout is attached.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_res_detail);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // One ProfileManager is shared by the header and the comment adapter, and onDestroy
        // releases it.
        profileManager = new ProfileManager(null);
        // Locked to portrait; a landscape configuration is handled by onConfigurationChanged for
        // the player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        resId = getIntent().getStringExtra("rid");
        ownerUid = getIntent().getStringExtra("uid");
        // An empty owner id keeps the later TextUtils and equals checks null-free and makes
        // loadFriendCount skip its request.
        if (ownerUid == null) {
            ownerUid = "";
        }
        fromSource = getIntent().getStringExtra("from");
        resType = getIntent().getIntExtra("res_type", 0);
        commentCount = getIntent().getIntExtra("count", 0);
        // A non-empty source other than "notify" resizes the window for the keyboard. "notify" or
        // a missing extra keeps the keyboard hidden at start. For example, from="notify" gives
        // STATE_ALWAYS_HIDDEN, and so does from=null.
        if (!TextUtils.isEmpty(fromSource) && !fromSource.equals("notify")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Order matters: bindClickListeners and the WifiBroadCast constructor read views and the
        // player that initViews assigns, and would get null before it.
        initViews();
        bindClickListeners();
        wifiReceiver = new WifiBroadCast(videoPlayer);
        // Both requests start together and fill independent views, so their replies can arrive in
        // either order.
        loadResDetail();
        loadFriendCount();

    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        avatarView = (ImageView) findViewById(R.id.civ_avatar);
        verifiedMark = (ImageView) findViewById(R.id.iv_mark);
        thumbView = (ImageView) findViewById(R.id.iv_thumb);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        fansCountView = (TextView) findViewById(R.id.tv_fans_count);
        followStateView = (TextView) findViewById(R.id.tv_follow_state);
        followButton = (TextView) findViewById(R.id.tv_follow);
        moreButton = findViewById(R.id.iv_more);
        moreButton.setVisibility(View.GONE);
        // The player is built in code and added to the layout frame. It stays INVISIBLE until
        // bindDetail finds an audio or video category, and its helper stays disabled until the
        // callback's d runs.
        FrameLayout videoLayout = (FrameLayout) findViewById(R.id.dvp_video_player);
        videoPlayer = new DanmakuVideoPlayer(this);
        videoLayout.addView(videoPlayer);
        videoPlayer.setRotateViewAuto(false);
        videoPlayer.setVisibility(View.INVISIBLE);
        playerHelper = new VideoPlayerHelper(this, videoPlayer);
        playerHelper.setEnable(false);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        commentList = (DmRecyclerViewWrapper) findViewById(R.id.drv_comment);
        commentInput = (EditText) findViewById(R.id.et_comment);
        // The hint is read before any reply can change it.
        defaultCommentHint = commentInput.getHint();
        submitButton = findViewById(R.id.btn_submit_comment);
        // The video info block is inflated without a parent and added as the adapter header, so it
        // scrolls with the comments. Its child views are looked up here, before bindClickListeners
        // needs them.
        videoInfoHeader = LayoutInflater.from(this).inflate(R.layout.activity_res_detail_video_info, null);
        bindVideoInfoViews(videoInfoHeader);
        commentAdapter = new ResCommentAdapter(this, profileManager, itemClickListener);
        // A blank 50 dp view is added after the last comment as the list footer.
        View footer = new View(this);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(50.0f, getResources())));
        commentAdapter.addHeaderView(videoInfoHeader);
        commentAdapter.addFooterView(footer);
        commentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        commentList.setAdapter(commentAdapter);
        commentViews = new ArrayList<View>();
        commentViews.add(commentInput);
        commentViews.add(submitButton);

    }

    /**
     * Looks up the header's own views. They belong to the inflated header, not the activity
     * layout, so findViewById on the activity would not find them.
     */
    private void bindVideoInfoViews(View headerView) {
        onlineRecordButton = headerView.findViewById(R.id.btn_record_online);
        videoNameView = (TextView) headerView.findViewById(R.id.tv_video_name);
        watchCountView = (TextView) headerView.findViewById(R.id.tv_video_watch_count);
        praiseCountView = (TextView) headerView.findViewById(R.id.tv_video_praise_count);
        videoCommentCountView = (TextView) headerView.findViewById(R.id.tv_video_comment_count);
        commentCountView = (TextView) headerView.findViewById(R.id.tv_comment_count);
        shareView = (ImageView) headerView.findViewById(R.id.tv_share);
        descView = (TextView) headerView.findViewById(R.id.tv_desc);
        newTab = (TextView) headerView.findViewById(R.id.tv_tab_new);
        hotTab = (TextView) headerView.findViewById(R.id.tv_tab_hot);
        scoreView = (TextView) headerView.findViewById(R.id.tv_score);
    }

    /**
     * Every listed view routes to onClick, which tells them apart by identity.
     */
    private void bindClickListeners() {
        onlineRecordButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        followButton.setOnClickListener(this);
        praiseCountView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        newTab.setOnClickListener(this);
        hotTab.setOnClickListener(this);
    }

    /**
     * Handles taps on comment rows: actionId 0 toggles the like on that comment, and 1 starts a
     * reply to it. Other ids do nothing.
     */
    private OnItemActionListener itemClickListener = new OnItemActionListener() {
        // Per-listener debounce stamp. Like taps less than 500 ms apart are ignored before the
        // login check.
        private long lastClickTime = 0;

        @Override
        public void onItemAction(final int position, int actionId, View view) {
            final DmDanmakuModel danmaku = (DmDanmakuModel) commentAdapter.getItem(position);
            if (actionId == 0) {
                long time = System.currentTimeMillis();
                if (time - lastClickTime < 500) {
                    return;
                }
                lastClickTime = time;
                if (!checkLoggedIn(true)) {
                    return;
                }

                if (!(view instanceof TextView)) {
                    return;
                }
                final TextView tv = (TextView) view;
                // The view updates before the request is sent, but danmaku.liked and praiseCount
                // stay unchanged until the server answers. For example, with praiseCount 7 and not
                // liked, the label shows 8 right away.
                if (danmaku.liked) {
                    tv.setText(String.valueOf(danmaku.praiseCount - 1));
                    Drawable drawable = tv.getContext().getResources().getDrawable(R.drawable.whole_icon_praise_wireframe_translucent);
                    tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    tv.setText(String.valueOf(danmaku.praiseCount + 1));
                    Drawable drawable = tv.getContext().getResources().getDrawable(R.drawable.home_icon_praise_silhouette);
                    tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                // The direction is chosen from the state before the tap: "down" removes an
                // existing like and "up" adds one.
                ShareApi.praiseDanmaku(danmaku.id, danmaku.liked ? "down" : "up",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {

                                // Success commits the new state to the model; the label already
                                // shows the predicted number. Continuing the example, praiseCount
                                // becomes 8 and liked becomes true. Unliking only decrements while
                                // the count is above 0.
                                if (danmaku.liked) {
                                    Drawable drawable = tv.getContext().getResources().getDrawable(R.drawable.whole_icon_praise_wireframe_translucent);
                                    tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                    danmaku.liked = false;

                                    if (danmaku.praiseCount > 0) {
                                        danmaku.praiseCount--;
                                    }
                                } else {
                                    Drawable drawable = tv.getContext().getResources().getDrawable(R.drawable.home_icon_praise_silhouette);
                                    tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                    danmaku.liked = true;
                                    danmaku.praiseCount++;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Failure redraws the label and icon from the untouched model, so
                                // the example label goes back to 7. A toast follows only while the
                                // activity is not finishing, and it tells a lost network apart
                                // from other failures.
                                tv.setText(String.valueOf(danmaku.praiseCount));
                                Drawable drawable = tv.getContext().getResources().getDrawable(danmaku.liked ? R.drawable.home_icon_praise_silhouette : R.drawable.whole_icon_praise_wireframe_translucent);
                                tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                if (!isFinishing()) {
                                    if (!NetworkUtils.isNetworkAvailable(DmResDetailActivity.this)) {
                                        ToastUtils.showMessage(DmResDetailActivity.this, R.string.network_unavailable);
                                    } else {
                                        Toast.makeText(DmResDetailActivity.this, R.string.dm_action_faild, Toast.LENGTH_SHORT).show();

                                    }

                                }
                            }
                        });

            } else if (actionId == 1) {
                if (!(view instanceof TextView)) {
                    return;
                }
                TextView tv = (TextView) view;
                // The hint is built from the tapped view's text. The tag stores the comment id as
                // an Integer, which the submit branch of onClick sends as the reply target.
                commentInput.setHint(getString(R.string.qj_detail_reply, tv.getText()));
                commentInput.requestFocus();
                commentInput.setTag(Integer.parseInt(danmaku.id));
                showKeyboard();
            }
        }
    };

    /**
     * On success, builds resComment and binds it unless the activity is destroyed. On error: a 404
     * shows a "gone" toast and closes the screen, a 401 shows a login toast and stays, and no
     * response at all shows a no-network toast. Other status codes show nothing.
     */
    private void loadResDetail() {
        ShareApi.getResDetail(resId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (!isDestroyed()) {
                            resComment = new DmResCommentModel(response);
                            bindDetail();
                            if (!TextUtils.isEmpty(resComment.sourceUrl)) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 404) {
                                Toast.makeText(DmResDetailActivity.this,
                                        R.string.leya_res_gone, Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (error.networkResponse.statusCode == 401) {
                                Toast.makeText(DmResDetailActivity.this,
                                        R.string.no_login, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DmResDetailActivity.this,
                                    R.string.no_network, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    private void bindDetail() {
        if (resComment != null) {
            // The verified mark starts hidden and is shown only by a profile that reports
            // verified.
            verifiedMark.setVisibility(View.GONE);
            // getProfile can return a cached profile at once in info.profile and also call back
            // later. Both paths fill the same avatar, nickname and verified views, and
            // profileLoaded keeps loadCover to a single call.
            ProfileManager.ProfileResult info = profileManager.getProfile(resComment.uid, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile profile, String id) {
                    if (!isDestroyed()) {
                        Glide.with(DmResDetailActivity.this)
                                .load(profile.getAvatarUrl())
                                .b(R.drawable.default_avatar)
                                .into(avatarView);
                        nicknameView.setText(profile.getNickname());

                        if (profile.isVerified()) {
                            verifiedMark.setVisibility(View.VISIBLE);
                        }

                        if (!profileLoaded) {
                            loadCover();
                            profileLoaded = true;
                        }
                    }

                }

                @Override
                public void onProfileFailed(String id) {

                }
            });
            if (info.profile != null) {
                Glide.with(DmResDetailActivity.this)
                        .load(info.profile.getAvatarUrl())
                        .b(R.drawable.default_avatar)
                        .into(avatarView);

                nicknameView.setText(info.profile.getNickname());

                if (info.profile.isVerified()) {
                    verifiedMark.setVisibility(View.VISIBLE);
                }


                if (!profileLoaded) {
                    loadCover();
                    profileLoaded = true;
                }
            } else {
                // With no cached profile, the owner id stands in for the nickname until the
                // callback replaces it.
                nicknameView.setText(ownerUid);
            }

            // Only audio and video categories show and start the player. Other categories leave it
            // invisible.
            if ("audio".equals(resComment.category)
                    || "video".equals(resComment.category)) {
                videoPlayer.setVisibility(View.VISIBLE);
                setupPlayer("audio".equals(resComment.category));
            }

            // The danmaku list is loaded for every category, so comments work without a player.
            loadDanmaku();

            // For video the thumbnail goes into the player's own thumb view; for everything else
            // it goes into thumbView.
            if ("video".equals(resComment.category)) {
                Glide.with(this)
                        .load(resComment.thumbUrl)
                        .a(R.color.gray_f2f2f2)
                        .into(videoPlayer.getThumbImageView());
            } else {
                Glide.with(this)
                        .load(resComment.thumbUrl)
                        .a(R.color.gray_f2f2f2)
                        .into(thumbView);
            }

            videoNameView.setText(resComment.name);

            // The server's like count is copied into supportCount so toggling can adjust it
            // locally without touching resComment.
            supportCount = resComment.supportCount;
            praiseCountView.setText("" + resComment.supportCount);

            if (resComment.isSponsored) {

                liked = true;
                praiseCountView.setTextColor(getResources().getColor(R.color.hc_highlight));
                praiseCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_icon_praise_silhouette, 0,
                        0, 0);
            } else {
                liked = false;
                praiseCountView.setTextColor(getResources().getColor(R.color.hc_txt_normal));
                praiseCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whole_icon_praise_wireframe_translucent, 0, 0, 0);
            }
            if (videoPlayer != null) {
                videoPlayer.setZan(liked);
            }

            watchCountView.setText(getString(R.string.hc_detail_play_count, resComment.watchTime));
            descView.setText(resComment.getBaseName());

            // getFollowState returns the current state and registers a listener. The listener
            // rewrites followState and the views whenever the state changes later.
            followState = FollowManager.getInstance().getFollowState(ownerUid, new FollowManager.FollowListener() {
                @Override
                public void onFollowStateChanged(int before, int after) {
                    followState = after;
                    updateFollowState();
                }
            });

            updateFollowState();
            Account accountInfo = AccountManager.getInstance().getAccount();
            // The follow button is hidden on the user's own resource. updateFollowState never
            // makes it visible again, so it stays hidden.
            if (accountInfo != null && TextUtils.equals(accountInfo.userId, resComment.uid)) {
                followButton.setVisibility(View.GONE);
            }
            if (resComment.hasScore()) {
                scoreView.setVisibility(View.VISIBLE);
                // The score text comes from the formatted string. The same score string is parsed
                // as a float to pick a 15-sized icon from ScoreDrawables.
                scoreView.setText(String.format(getString(R.string.qj_video_detail_score), resComment.getScore()));
                Drawable icon = ScoreDrawables.getScoreDrawable(Float.parseFloat(resComment.getScore()), 15, this);
                scoreView.setCompoundDrawables(icon, null, null, null);
            } else {
                scoreView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Followed: the button becomes invisible and the "followed" label shows. Not followed: the
     * button text is reset and the label hidden; the button's visibility is left as it was.
     */
    private void updateFollowState() {
        if (isFollowed(followState)) {
            followButton.setVisibility(View.INVISIBLE);
            followStateView.setVisibility(View.VISIBLE);
            followStateView.setText(R.string.followed);
        } else {
            followButton.setText(R.string.tonghao_follow);
            followStateView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isFollowed(int followState) {
        // Only codes 1 and 3 count as followed; any other code, such as 0 or 2, shows the follow
        // button text.
        return followState == 1 || followState == 3;
    }

    /**
     * Runs only when an owner id is present. The URL gets empty offset and limit, the owner id,
     * f=1 and t=2. The "size" field is shown as the count; optInt gives 0 when it is missing, and
     * any error also shows "0".
     */
    private void loadFriendCount() {
        if (!TextUtils.isEmpty(ownerUid)) {
            String urlStr = UrlBuilder.buildUrl(UrlBuilder.formatPath(
                    "/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", "", "", ownerUid, "1",
                    2));
            // The static queue is created on first use and then reused, so repeated visits do not
            // build a new queue each time.
            if (friendCountQueue == null) {
                friendCountQueue = Volley.newRequestQueue(GlobalContext.context);
            }
            RequestQueue queue = friendCountQueue;
            JsonObjectRequest request = new JsonObjectRequest(urlStr, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            DmLog.log("gq", response.toString());
                            // The label is written only while the activity is not finishing.
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fansCountView.setText("" + response.optInt("size"));
                                    }
                                });
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DmLog.log("gq", error.toString());
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fansCountView.setText("0");
                                    }
                                });
                            }

                        }
                    });
            // The tag is the class's simple name, which every instance of this screen shares.
            request.setTag(DmResDetailActivity.class.getSimpleName());
            request.a(true);
            request.a(NetworkUtils.getRequestHeaders(GlobalContext.context));
            queue.add(request);
        }

    }

    /**
     * Video resources skip this because their thumbnail lives in the player. Otherwise the cover
     * comes from the thumb URL, else from the type string, else from a default image chosen by
     * whether the category is audio.
     */
    private void loadCover() {
        if (!"video".equals(resComment.category)) {
            coverImage.setTag(new CoverTag());
            coverImage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(resComment.thumbUrl)) {
                CoverLoader.getInstance().loadCover(resComment.path, resComment.category,
                        resComment.thumbUrl,
                        coverImage);
            } else if (!TextUtils.isEmpty(resComment.type)) {
                CoverLoader.getInstance().loadCover(resComment.path, resComment.category, resComment.type, coverImage);
            } else {
                if ("audio".equals(resComment.category)) {
                    coverImage.setImageResource(R.drawable.audio_profile_default_cover);
                } else {
                    coverImage.setImageResource(R.drawable.file_default_cover);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Everything except navigation, the profile and the tabs needs a signed-in user
        if (v != backButton
                && v != avatarView
                && v != nicknameView
                && v != hotTab && v != newTab && !checkLoggedIn(true)) {
            return;
        }
        if (v == backButton) {
            finish();
        } else if (v == avatarView || v == nicknameView) {
            // getProfileIntent may return null, in which case nothing opens.
            if (resComment != null) {
                Intent intent = UserIntentHelper.getProfileIntent(this, resComment.uid, 0);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (v == praiseCountView) {
            if (resComment != null) {
                toggleZan();
            }
        } else if (v == followButton) {
            // Tapping follow when already followed does nothing.
            if (resComment != null && !isFollowed(followState)) {
                followUser();
            }
        } else if (v == shareView) {
            if (resComment != null) {
                shareResource(resComment);
            }
        } else if (v == submitButton) {
            if (resComment != null) {
                // Empty text and whitespace-only text get different toasts. Otherwise the raw text
                // is sent with the stored reply id, or 0 for a top-level comment. For example, "
                // " triggers the second toast. The keyboard is hidden in all three cases.
                if (TextUtils.isEmpty(commentInput.getText())) {
                    Toast.makeText(DmResDetailActivity.this, R.string.dm_res_commend_toast_text_empty, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                    Toast.makeText(DmResDetailActivity.this, R.string.hc_send_no_space_chat, Toast.LENGTH_SHORT).show();
                } else {
                    videoPlayer.sendDanmaku(commentInput.getText().toString(), commentInput.getTag() != null ? (int) commentInput.getTag() : 0);
                }
                hideKeyboard();

            }
        } else if (v == newTab) {
            if (resComment != null) {
                // Sort type 0 is the "new" tab and 1 the "hot" tab. The adapter sort and the tab
                // colors change together.
                commentAdapter.setSortType(0);
                switchTab(0);
            }
        } else if (v == hotTab) {
            if (resComment != null) {
                commentAdapter.setSortType(1);
                switchTab(1);
            }
        } else if (v.getId() == R.id.btn_record_online) {
            if (resComment != null) {
                Intent intent = new Intent(this, CropActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("filePath", resComment.sourceUrl);
                bundle.putString("sourceUrl", resComment.sourceUrl);
                bundle.putLong("cropStart", resComment.cropStart);
                bundle.putLong("cropDuration", resComment.cropDuration);
                bundle.putString("rid", resComment.commentId);
                bundle.putString("kid", resComment.kidId);
                bundle.putString("fname", resComment.baseName);
                bundle.putString("thumbUrl", resComment.type);
                intent.putExtras(bundle);
                PermissionActivity.a(this, intent);
            }
        }
    }

    /**
     * The chosen tab turns black and the other takes the list-title color.
     */
    private void switchTab(int type) {
        if (type == 0) {
            newTab.setTextColor(getResources().getColor(R.color.black));
            hotTab.setTextColor(getResources().getColor(R.color.dm_data_list_item_title_color));
        } else {
            hotTab.setTextColor(getResources().getColor(R.color.black));
            newTab.setTextColor(getResources().getColor(R.color.dm_data_list_item_title_color));
        }
    }

    /**
     * The raw response goes to the player, and the parsed list replaces the adapter items.
     * commentCount becomes the list size and overrides the "count" extra. An empty response is
     * ignored, and a parse failure leaves the previous list and count untouched. A request error
     * only shows a toast.
     */
    private void loadDanmaku() {
        ShareApi.getDanmakuList(resId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        videoPlayer.setDanmakuList(response);
                        List<DmDanmakuModel> dmlist = DmDanmakuModel.fromJsonArray(new JSONArray(response));
                        commentAdapter.setItems(dmlist);
                        commentCount = dmlist.size();
                        videoCommentCountView.setText("（" + dmlist.size() + "）");
                        commentCountView.setText(String.valueOf(dmlist.size()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DmResDetailActivity.this, R.string.comment_load_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private long lastZanTime = 0;


    private void toggleZan() {
        if (!liked) {
            // The like click is reported only when going from unliked to liked. The report happens
            // before the debounce, so a rapid double tap reports twice.
            ClickReporter.reportZan(this, resComment.name, resComment.id, "详情");
        }
        // Taps less than 500 ms after the last accepted one are dropped.
        final long time = System.currentTimeMillis();
        if (time - lastZanTime >= 500) {
            lastZanTime = time;
            // updateZanView flips liked first, so ZanRequest.submit and the broadcast carry the
            // new state. For example, liked=false and supportCount 10 becomes liked=true and 11,
            // and the broadcast says isZan=true with supportCount=11.
            updateZanView();
            if (!ZanRequest.submit(resId, liked)) {
                // When submit returns false only a toast appears; the view keeps the flipped
                // state.
                Toast.makeText(DmResDetailActivity.this, R.string.dm_action_faild, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent("com.brivanix.groupshare.zan.action");
                intent.putExtra("isZan", liked);
                intent.putExtra("resId", resId);
                intent.putExtra("supportCount", supportCount);
                LocalBroadcastManager.getInstance(DmResDetailActivity.this)
                        .a(intent);
            }


        }
    }

    /**
     * Flips liked, swaps the icon and text color, and moves supportCount by one. Unliking at 0
     * keeps it at 0. The new state is pushed to the player so its own like control matches.
     */
    private void updateZanView() {

        if (liked) {
            Drawable drawable = getResources().getDrawable(R.drawable.whole_icon_praise_wireframe_translucent);
            praiseCountView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            if (supportCount > 0) {
                supportCount--;
            }
            praiseCountView.setText("" + supportCount);
            praiseCountView.setTextColor(getResources().getColor(R.color.hc_txt_normal));
            liked = false;
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.home_icon_praise_silhouette);
            praiseCountView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            supportCount++;
            praiseCountView.setText("" + supportCount);
            praiseCountView.setTextColor(getResources().getColor(R.color.hc_highlight));
            liked = true;
        }
        if (videoPlayer != null) {
            videoPlayer.setZan(liked);
        }
    }

    /**
     * A loading dialog covers the request. On success followState becomes 3, a followed code, and
     * the views update. On error the dialog closes and the state is left as it was. The dialog is
     * dismissed only while the activity is not finishing.
     */
    private void followUser() {
        final LoadingDialog loading = new LoadingDialog(this);
        loading.setMessageRes(R.string.dm_progress_loading);
        loading.show();
        ShareApi.follow(this, ownerUid, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing()) {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    followState = 3;
                    updateFollowState();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            }
        });
    }

    private void shareResource(final DmResCommentModel item) {
        if (item != null) {
            // The share click is reported before the network and debounce checks, so it is counted
            // even when the share stops there.
            ClickReporter.reportShare(this, item.name, item.id, "详情");

            if (!NetworkUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
                return;
            }
            final long time = System.currentTimeMillis();
            // Taps less than 800 ms apart are ignored. For example, a tap at t=1000 ms blocks
            // another until t=1800 ms.
            if (time - lastShareTime < 800) {
                return;
            }
            lastShareTime = time;

            JSONObject json = new JSONObject();
            try {
                json.put("uid", ownerUid);
                json.put("path", item.path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final LoadingDialog loading = new LoadingDialog(DmResDetailActivity.this);
            loading.setMessage(getResources().getString(R.string.dm_create_share_url));
            loading.show();

            ShareApi.getShareUrl(this, ownerUid, item.id, new Response.Listener<JSONObject>() {


                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                    }
                    // optString returns an empty string when "url" is missing, and that empty URL
                    // is still passed on to shareToPlatform. The share runs even if the activity
                    // is finishing.
                    String url = jsonObject.optString("url");
                    shareToPlatform(item, url);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isFinishing()) {
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                    }
                    // The failure toast uses the application context and says whether the network
                    // is down or the share simply failed.
                    if (!isFinishing()) {
                        if (!NetworkUtils.isNetworkAvailable(GlobalContext.context)) {
                            Toast.makeText(GlobalContext.context, getResources().getString(R.string.bind_no_web),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(GlobalContext.context, getResources().getString(R.string.share_fail),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }
    }

    /**
     * Builds the share model from the resource and hands it with the fetched link to ShareHelper,
     * then reports the action when a platform completes.
     */
    private void shareToPlatform(final DmResCommentModel item, String url) {

        DmZapyaUserShareModel share = new DmZapyaUserShareModel();
        // The share type is always parsed from "video", whatever the resource's category.
        share.type = DmZapyaUserShareModel.parseType("video");
        share.thumbUrl = item.thumbUrl;
        share.url = item.url;

        share.size = item.size;
        share.name = item.name;

        // Seconds are turned into milliseconds. The 1000L literal keeps the multiplication in
        // long; for example, 1,700,000,000 × 1000 would overflow an int.
        share.date = item.date * 1000L;

        ShareParams params = new ShareParams(getResources().getString(R.string.share_content), share.name, share.thumbUrl, url, share);

        ShareHelper shareHelper = new ShareHelper(this);
        // Source code 2 is used when the owner id equals the chat manager's username, and 3
        // otherwise.
        if (TextUtils.equals(ownerUid, EMChatManager.getInstance().username)) {
            shareHelper.setShareSource(2, "detail");
        } else {
            shareHelper.setShareSource(3, "detail");
        }
        shareHelper.setShareContent(params);
        shareHelper.share(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                ShareApi.reportAction(ownerUid, item.path, "share");
                // The success toast needs a non-null platform, but the action is reported either
                // way.
                if (platform != null) {
                    ToastUtils.showToast(DmResDetailActivity.this, R.string.dm_share_success, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtils.showToast(DmResDetailActivity.this, R.string.dm_action_faild, Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A player state of 0 goes to the player's f(); any other state hands resume to
        // ActivityLifecycleHelper.
        if (videoPlayer.getCurrentState() == 0) {
            videoPlayer.f();
        } else {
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
        profileManager.release();
        // The receiver is registered only when setupPlayer ran. Unregistering one that was never
        // registered throws IllegalArgumentException, which the empty catch absorbs.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
        }
        if (playerHelper != null) {
            playerHelper.release();
        }
    }

    @Override
    public void onBackPressed() {
        // When GSYVideoPlayer.b returns true the back press is consumed here. Otherwise the counts
        // and resource id are set as an OK result before the screen closes.
        if (!GSYVideoPlayer.b(this)) {
            Intent intent = new Intent();
            intent.putExtra("change", changeCount);
            intent.putExtra("resPath", resId);
            intent.putExtra("zanChange", zanChangeCount);
            intent.putExtra("commentCount", commentCount);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Landscape calls the player's a(...) only when I() is false; portrait calls G() only when
        // I() is true.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!videoPlayer.I()) {
                videoPlayer.a(this, false, true, false);
            }
        } else {
            if (videoPlayer.I()) {
                videoPlayer.G();
            }
        }
    }


    private void setupPlayer(boolean isAudio) {
        // The Wi-Fi state receiver is registered only here, so only media resources listen for it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is told about the fullscreen tap before the player's a(...) call.
                playerHelper.onFullscreenClick();
                videoPlayer.a(DmResDetailActivity.this, false, true, true);
            }
        });
        // The separate thumbnail view is hidden because the player now covers that area.
        findViewById(R.id.iv_thumb).setVisibility(View.INVISIBLE);
        // With no media URL the player is put in mode 1 and fed the plain url; otherwise it gets
        // the media URL and mode 0. The resource name travels as the extra object.
        if (TextUtils.isEmpty(resComment.mediaUrl)) {
            videoPlayer.setMkvMode(1);
            videoPlayer.a(resComment.url, resId, new Object[]{resComment.name});
        } else {
            videoPlayer.a(resComment.mediaUrl, resId, new Object[]{resComment.name});
            videoPlayer.setMkvMode(0);
        }

        videoPlayer.getTitleTextView().setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setLockLand(false);
        videoPlayer.setRotateViewAuto(false);
        // The callback must be set before playback starts, or the early d and o events would never
        // reach this activity.
        videoPlayer.setDanmakuCallBack(danmakuCallback);
        videoPlayer.f();
        JSONObject json = new JSONObject();
        try {
            json.put("name", resComment.name);
            json.put("id", resComment.id);
            // The play event is reported with the resource name, id and action label; a JSON error
            // only prints a stack trace.
            json.put("action", "详情");
            EventReporter.onEvent(this, "QJ-150-0018", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through the helper first and is then dispatched normally, so child
        // views still get the event.
        TouchEventHelper.hideSoftInputOnTouch(this, ev, commentViews);
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard() {
        // Nothing happens while the window's soft input mode equals STATE_HIDDEN or no view has
        // focus, since the window token comes from the focused view.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    }

    private void showKeyboard() {
        // Requires a focused view. The reply path calls requestFocus on the input just before
        // calling this.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
            }

        }
    }

    // Opens the login screen when asked and no user is signed in; returns whether a user is signed in
    public boolean checkLoggedIn(boolean login) {
        // isGuest true means no signed-in user, so the return value is its negation.
        boolean loginStatus = AccountManager.getInstance().isGuest();
        if (loginStatus && login) {
            Intent loginIntent = new Intent(GlobalContext.getContext(), DmLoginSnsActivity.class);
            loginIntent.putExtra("login", true);
            loginIntent.putExtra("isFinish", true);
            startActivity(loginIntent);
        }
        return !loginStatus;
    }

}
