/*
 * Shows one recommended video or audio resource, with its uploader, stats and a danmaku comment
 * list. The start overloads pack the resource and uploader ids into intent extras. onCreate reads
 * them, builds the player, an info header and the comment list, then fetches the detail. When the
 * detail arrives, bindDetail fills the header, resolves the uploader profile and follow relation,
 * sets up the player for playable covers and only then requests the danmaku, which feed both the
 * player overlay and the list. Header, input and player callbacks pass through a shared login
 * check before calling the remote praise, follow, share and comment APIs, and commentCount is kept
 * in step so it can be returned to the caller on back.
 */
package com.brivanix.kuaiya.ui.activity.videodetail;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.BroadCast.WifiBroadCast;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuController;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.danmaku.EmptyDanmakuController;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.DmZapyaUserShareModel;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.eventflow.ActionLogger;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.share.ShareController;
import com.brivanix.kuaiya.ui.activity.UserShareInfo;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.dialog.videoscore.ScoreResources;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerViewWrapper;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.util.SoftInputHelper;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.kuaiya.utils.DanmakuPlayerHelper;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every header, back and send view registered in the init methods,
 * so all those clicks arrive in the single onClick switch.
 */
public class VideoDetailActivity extends BaseWhiteActivity implements View.OnClickListener {

    /**
     * Opens the detail without raising the keyboard for a comment.
     */
    public static void start(Activity context, RecommendModel model) {
        start(context, model, false);
    }

    /**
     * Uses the model's chapterCount as the initial comment count and an empty origin, so
     * readIntent keeps the keyboard hidden.
     */
    public static void start(Activity context, RecommendModel model, boolean isComment) {
        start(context, model.resourceId, model.userId, model.chapterCount, isComment, "");
    }

    /**
     * Starts from bare ids with a count of zero and an empty origin.
     */
    public static void start(Activity context, String rid, String uid) {
        start(context, rid, uid, 0, false, "");
    }

    /**
     * Same as the id-only overload, but passes an origin string that decides the soft input mode
     * in readIntent.
     */
    public static void start(Activity context, String rid, String uid, String from) {
        start(context, rid, uid, 0, false, from);
    }


    /**
     * Every overload ends here, and the extra keys written below must match the ones readIntent
     * reads back, or the fields fall to their defaults.
     */
    public static void start(Activity context, String rid, String uid, int commentCount, boolean openCommentInput, String from) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("rid", rid);
        intent.putExtra("uid", uid);
        intent.putExtra("count", commentCount);
        intent.putExtra("comment", openCommentInput);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initViews, because loadFanCount reads uid, initCommentInput
        // reads openCommentInput and the adapter needs profileManager; loadDetail comes last
        // because bindDetail writes into the views built here.
        setContentView(R.layout.activity_video_detail);
        // Locks the screen to portrait; fullscreen playback is entered through the player instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initData();
        initViews();
        loadDetail();
    }

    /**
     * Resource id used for the detail and danmaku requests, as the player key and in the result
     * returned on back.
     */
    private String resId;
    /**
     * Uploader id from the intent, never null after readIntent; it drives the fan count, the
     * follow relation, the follow and share requests and the fallback nickname.
     */
    private String uid;
    private String from;
    /**
     * Starts from the "count" extra, is replaced by the loaded danmaku list size and grows by one
     * on each sent danmaku.
     */
    private int commentCount;
    private boolean openCommentInput;

    /**
     * Stays null until loadDetail succeeds; onClick ignores every action except back while it is
     * null.
     */
    private RecommendModel detail;

    /**
     * Relation state from ChatSessionManager or set locally after a follow; isFollowed treats 1
     * and 3 as followed.
     */
    private int followState;
    private ProfileManager profileManager;

    private EditText commentInput;
    private TextView sendButton;

    /**
     * Views where a touch does not hide the keyboard; see dispatchTouchEvent.
     */
    private ArrayList<View> touchViews;

    /**
     * Registered only in setupPlayer, so for non-playable resources it is never registered and
     * onDestroy's unregister throws, which is why that call is wrapped in a try.
     */
    private WifiBroadCast wifiReceiver;

    private DanmakuListAdapter adapter;

    private void initData() {
        profileManager = new ProfileManager(null);
        readIntent();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            resId = intent.getStringExtra("rid");
            uid = intent.getStringExtra("uid");
            // Normalizes a missing uid to an empty string, so the isEmpty check in loadFanCount,
            // the nickname fallback and the TextUtils.equals comparisons all get a non-null value.
            if (uid == null) {
                uid = "";
            }
            from = intent.getStringExtra("from");
            // Any non-empty origin other than "notify" lets the window resize for the keyboard; an
            // empty, null or "notify" origin keeps it hidden, e.g. start(ctx, rid, uid) passes ""
            // and gets the hidden mode.
            if (!TextUtils.isEmpty(from) && !from.equals("notify")) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            // Missing extras default to a count of 0 and no comment input.
            commentCount = intent.getIntExtra("count", 0);
            openCommentInput = intent.getBooleanExtra("comment", false);
        }
    }

    /*-------------------------------------- view behaviors --------------------------------------*/
    private DmRecyclerViewWrapper recyclerView;
    private ImageView backView;

    // views inside player
    private DanmakuVideoPlayer player;
    private DanmakuPlayerHelper playerController;
    private ImageView thumbView;

    // views inside info layout
    private View infoView;
    private CircleImageView avatarView;
    private ImageView markView;
    private TextView nickView;
    private TextView fansNumView;

    private TextView followStateView;
    private TextView followView;

    private TextView titleView;
    private TextView watchNumView;
    private TextView commentNumView;
    private View praiseLayout;
    private ClapImageView praiseIcon;
    private TextView praiseNumView;
    private ImageView shareView;

    private View descLayout;
    private TextView descView;
    private TextView scoreView;

    private TextView topTipView;
    private TextView commentCountView;
    private TextView newTab;
    private TextView hotTab;

    private void initViews() {
        initPlayer();
        initInfoView();
        initRecyclerView();
        initCommentInput();
    }

    private void initPlayer() {

        backView = (ImageView) findViewById(R.id.imageview_back);
        backView.setOnClickListener(this);

        FrameLayout playerLayout = (FrameLayout) findViewById(R.id.layout_video_player);

        // The player is created in code and added to the layout, but stays invisible until
        // bindDetail finds an audio or video cover.
        player = new DanmakuVideoPlayer(this);
        playerLayout.addView(player);

        player.setRotateViewAuto(false);
        player.setVisibility(View.INVISIBLE);

        playerController = new DanmakuPlayerHelper(this, player);
        // Disabled until the danmaku callback's onPrepared reports that playback has begun.
        playerController.setEnabled(false);

        thumbView = (ImageView) findViewById(R.id.imageview_thumb);

        // The receiver is bound to the player now, but it only starts listening once setupPlayer
        // registers it.
        wifiReceiver = new WifiBroadCast(player);
    }

    private void initInfoView() {
        // Inflated without a parent because it becomes the list header in initRecyclerView, so
        // every header lookup goes through infoView rather than the activity's findViewById.
        infoView = LayoutInflater.from(this).inflate(R.layout.layout_video_detail_info, null);
        initStatViews();
        initUserViews();
        initTabViews();
    }

    private void initUserViews() {
        avatarView = (CircleImageView) infoView.findViewById(R.id.circleimageview_avatar);
        avatarView.setOnClickListener(this);
        markView = (ImageView) infoView.findViewById(R.id.imageview_mark);
        nickView = (TextView) infoView.findViewById(R.id.textview_nick);
        fansNumView = (TextView) infoView.findViewById(R.id.textview_fans_num);
        followStateView = (TextView) infoView.findViewById(R.id.textview_follow_state);
        followView = (TextView) infoView.findViewById(R.id.textview_follow);
        followView.setOnClickListener(this);
        // Runs while the views are being built, before the detail loads, using the uid taken from
        // the intent.
        loadFanCount();
    }

    private void initStatViews() {
        titleView = (TextView) infoView.findViewById(R.id.textview_title);
        watchNumView = (TextView) infoView.findViewById(R.id.textview_watch_num);
        commentNumView = (TextView) infoView.findViewById(R.id.textview_comment_num);
        praiseLayout = infoView.findViewById(R.id.layout_praise);
        praiseLayout.setOnClickListener(this);

        praiseIcon = (ClapImageView) infoView.findViewById(R.id.imageview_praise);
        praiseNumView = (TextView) infoView.findViewById(R.id.textview_praise_num);
        praiseNumView.setOnClickListener(this);
        shareView = (ImageView) infoView.findViewById(R.id.imageview_share);
        shareView.setOnClickListener(this);

        descLayout = infoView.findViewById(R.id.layout_desc);
        descView = (TextView) infoView.findViewById(R.id.textview_desc);
        scoreView = (TextView) infoView.findViewById(R.id.textview_score);
    }

    private void initTabViews() {
        topTipView = (TextView) infoView.findViewById(R.id.textview_top_tip);
        topTipView.setText(R.string.res_detail_comment);
        commentCountView = (TextView) infoView.findViewById(R.id.textview_comment_num_small);
        newTab = (TextView) infoView.findViewById(R.id.textview_tab_new);
        newTab.setOnClickListener(this);
        hotTab = (TextView) infoView.findViewById(R.id.textview_tab_hot);
        hotTab.setOnClickListener(this);
    }

    private void initRecyclerView() {
        recyclerView = (DmRecyclerViewWrapper) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter is given commentClickListener, which handles the praise and reply children
        // of each comment row, and the info layout scrolls as its header.
        adapter = new DanmakuListAdapter(this, profileManager, commentClickListener);
        adapter.addHeaderView(infoView);

        recyclerView.setAdapter(adapter);
    }

    private void initCommentInput() {
        commentInput = (EditText) findViewById(R.id.edittext_comment);
        sendButton = (TextView) findViewById(R.id.textview_send_comment);
        sendButton.setOnClickListener(this);

        touchViews = new ArrayList<>();
        touchViews.add(commentInput);
        touchViews.add(sendButton);

        // Set by the "comment" extra, which start(context, model, true) uses to open straight into
        // typing a comment.
        if (openCommentInput) {
            ScreenInfo.showSoftInput(this, commentInput);
        }
    }

    private void loadDetail() {
        // The response is parsed whole into a RecommendModel and bound at once.
        UserApi.getRecommendUsers(resId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the activity is gone, and bindDetail touches views
                // and Glide, so late responses are dropped.
                if (isDestroyed()) {
                    return;
                }
                //1.解析
                detail = new Gson().fromJson(response.toString(), RecommendModel.class);
                //2.绑定数据
                bindDetail();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing networkResponse means the request never got an HTTP reply, so it shows
                // the no-network toast; 404 means the resource is gone and closes the screen; 401
                // asks for login; other status codes show nothing.
                if (error.networkResponse == null) {
                    ToastUtils.show(VideoDetailActivity.this, R.string.no_network);
                } else {
                    if (error.networkResponse.statusCode == 404) {
                        ToastUtils.show(VideoDetailActivity.this, R.string.leya_res_gone);
                        finish();
                    } else if (error.networkResponse.statusCode == 401) {
                        ToastUtils.show(VideoDetailActivity.this, R.string.no_login);
                    }
                }
            }
        });
    }


    private void bindDetail() {
        if (detail == null) {
            return;
        }

        // Hidden first so the verified mark appears only if the cached or the loaded profile says
        // so.
        markView.setVisibility(View.GONE);
        // The returned result is checked at once for a profile already at hand, and the callback
        // applies the same avatar, name and mark binding if the profile loads later; both paths
        // must stay in step.
        ProfileManager.ProfileResult pResult = profileManager.fetchProfile(detail.userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile, String message) {
                if (isDestroyed()) {
                    return;
                }
                Glide.with(VideoDetailActivity.this).load(profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
                nickView.setText(profile.getDisplayName());
                if (profile.isVerified()) {
                    markView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProfileError(String message) {

            }
        });

        if (pResult.profile != null) {
            Glide.with(VideoDetailActivity.this).load(pResult.profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
            nickView.setText(pResult.profile.getDisplayName());
            if (pResult.profile.isVerified()) {
                markView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a profile yet, the uploader id stands in as the nickname until the callback
            // replaces it.
            nickView.setText(uid);
        }

        titleView.setText(detail.name);
        // The detail's weight field is what is shown as the play count.
        watchNumView.setText(getString(R.string.hc_detail_play_count, detail.weight));
        commentNumView.setText(detail.getChapterCountText());

        praiseNumView.setText(detail.getSubCountText());
        praiseIcon.setClapStyle(1, detail.isSpecial);
        praiseNumView.setSelected(detail.isSpecial);

        // The description row shows when either the source title is non-empty or a score exists,
        // so it is hidden first and each case turns it back on.
        descLayout.setVisibility(View.GONE);
        descView.setText(detail.getSourceTitle());
        if (!TextUtils.isEmpty(detail.getSourceTitle())) {
            descLayout.setVisibility(View.VISIBLE);
        }
        if (detail.hasScore()) {
            scoreView.setVisibility(View.VISIBLE);
            scoreView.setText(String.format(getString(R.string.qj_video_detail_score), detail.getScoreText()));
            // The score text is parsed as a float to pick the icon, so hasScore must only be true
            // when getScoreText is numeric, or parseFloat throws.
            scoreView.setCompoundDrawables(ScoreResources.getEggDrawable(Float.parseFloat(detail.getScoreText()), 15, this), null, null, null);
            descLayout.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
        }

        // queryRelation returns a state right away and may later report another through the
        // callback, so the button is refreshed both now and on each callback.
        followState = ChatSessionManager.getInstance().queryRelation(uid, new ChatSessionManager.ResultCallback() {
            @Override
            public void onResult(int relation, int state) {
                followState = state;
                refreshFollowButton();
            }
        });
        refreshFollowButton();
        final LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        // Viewers never get a follow button on their own resource.
        if (loginUser != null && TextUtils.equals(loginUser.userId, detail.userId)) {
            followView.setVisibility(View.GONE);
        }

        // Only the "audio" and "video" covers get a playable player; any other cover leaves just
        // the static thumbnail.
        if ("audio".equals(detail.cover) || "video".equals(detail.cover)) {
            player.setVisibility(View.VISIBLE);
            setupPlayer();
        }

        // Video thumbnails go into the player's own thumb image, and every other cover uses the
        // separate thumbnail view.
        if ("video".equals(detail.cover)) {
            Glide.with(VideoDetailActivity.this).load(detail.thumbnailUrl).placeholder(R.color.gray_f2f2f2).into(player.getThumbImageView());
        } else {
            Glide.with(VideoDetailActivity.this).load(detail.thumbnailUrl).placeholder(R.color.gray_f2f2f2).into(thumbView);
        }
        if (player != null) {
            player.setZan(detail.isSpecial);
        }
        // Danmaku are requested only after a successful detail bind, so a failed detail load
        // leaves the comment list empty.
        loadDanmaku();
    }

    private void refreshFollowButton() {
        // There is no unfollow, so once followed the button is hidden and the "followed" label
        // shown; otherwise only the button text is set.
        if (isFollowed(followState)) {
            followView.setVisibility(View.INVISIBLE);
            followStateView.setVisibility(View.VISIBLE);
            followStateView.setText(R.string.followed);
        } else {
            followView.setText(R.string.tonghao_follow);
            followStateView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isFollowed(int state) {
        // Both states count as followed; toggleFollow sets 3 after a successful follow.
        return state == 1 || state == 3;
    }

    private void loadFanCount() {
        if (!TextUtils.isEmpty(uid)) {
            // Asks the friends endpoint for the uploader with empty offset and limit, f set to "1"
            // and t set to 2, and only the response's size field is used, as the fan count.
            String path = ApiUrls.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d",
                    "", "", uid, "1", 2);
            String url = ApiUrls.buildUrl(path);
            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.debug("gq", response.toString());
                    if (!isFinishing()) {
                        // Guards against writing to the view after the activity starts finishing;
                        // a failed request shows "0" instead.
                        fansNumView.setText(String.valueOf(response.optInt("size")));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.debug("gq", error.toString());
                    if (!isFinishing()) {
                        fansNumView.setText("0");
                    }
                }
            });
            // Tags the request with a shared tag so it can be cancelled as a group, and lets
            // Volley cache the reply.
            request.setTag("DmResDetailActivity");
            request.setShouldCache(true);
            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
            RequestQueues.get(AppContext.context).add(request);
        }
    }

    private ItemChildListener commentClickListener = new ItemChildListener() {

        // Ignores praise taps less than 500 ms after the last accepted one: with a tap at 1000 ms,
        // one at 1300 ms is dropped and one at 1600 ms goes through.
        private final int THROTTLE_INTERVAL = 500;
        private long lastClickTime = 0;

        @Override
        public void onItemChildClick(final int position, int childType, View view) {
            final DmDanmakuModel model = adapter.getItem(position);
            if (childType == 0) {
                // praise comment

                long clickTime = System.currentTimeMillis();
                long duration = clickTime - lastClickTime;

                if (duration < THROTTLE_INTERVAL) {
                    return;
                }

                // The time is recorded before the login check, so a tap that only opens the login
                // screen still starts the throttle window.
                lastClickTime = clickTime;

                if (!ensureLoggedIn(true)) {
                    return;
                }

                // Sends "down" for an already praised comment and "up" otherwise; the local flag
                // and counter flip only after the server answers.
                UserApi.supportDanmaku(model.hash, model.isSpecial ? "down" : "up", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (model.isSpecial) {
                            model.isSpecial = false;
                            // The praised comment's counter lives in sendTime, which is kept at
                            // zero or above when a praise is removed.
                            if (model.sendTime > 0) {
                                model.sendTime--;
                            }
                        } else {
                            model.isSpecial = true;
                            model.sendTime++;
                        }
                        // Refreshes the row at the tapped position so the new praise state shows.
                        adapter.notifyItemAdded(position);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) {
                            return;
                        }
                        if (!NetworkHelper.isConnected(VideoDetailActivity.this)) {
                            ToastUtils.show(VideoDetailActivity.this, R.string.network_unavailable);
                        } else {
                            ToastUtils.show(VideoDetailActivity.this, R.string.dm_action_faild);
                        }
                    }
                });
            } else if (childType == 1 && view instanceof TextView) {
                // reply comment
                TextView textView = (TextView) view;
                // The hint quotes the tapped text so the user can see which comment the reply
                // targets.
                commentInput.setHint(getString(R.string.qj_detail_reply, textView.getText()));
                commentInput.requestFocus();
                // The tag holds the reply target's id as an Integer, and send reads it back as the
                // pid. The id (hash) must be numeric or parseInt throws.
                commentInput.setTag(Integer.valueOf(Integer.parseInt(model.hash)));
                ScreenInfo.showSoftInput(VideoDetailActivity.this, commentInput);
            }
        }
    };

    /**
     * Receives the player's events: sent danmaku update the list and counters, share and praise
     * from the player reuse the header logic behind the login check, and onPrepared enables the
     * controller.
     */
    private DanmakuController danmakuCallback = new EmptyDanmakuController() {
        @Override
        public void onDanmakuSent(DmDanmakuModel model) {
            // A sent danmaku is appended and both count views move together, e.g. a count of 5
            // becomes "（6）" in the tab row and "6" in the header.
            adapter.addItem(model);
            commentCount++;
            commentCountView.setText("（" + commentCount + "）");

            commentNumView.setText(String.valueOf(commentCount));
        }

        @Override
        public void onShare() {
            if (ensureLoggedIn(true)) {
                VideoDetailActivity.this.share(detail);
            }
        }

        @Override
        public void onPraise() {
            if (ensureLoggedIn(true)) {
                togglePraise();
            }
        }

        @Override
        public void onPrepared(String key, Object... objects) {
            playerController.setEnabled(true);
        }

        @Override
        public void onClickStop(String key, Object... objects) {
            if (playerController != null) {
                playerController.onPlayerPause();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Back, avatar, nickname and both sort tabs work without login; any other click opens the
        // login screen and stops there when the user is logged out.
        int id = v.getId();
        if (id == R.id.imageview_back || id == R.id.circleimageview_avatar || id == R.id.textview_nick
                || id == R.id.textview_tab_hot || id == R.id.textview_tab_new) {
            // no login needed
        } else {
            // check login status
            if (!ensureLoggedIn(true)) {
                return;
            }
        }

        if (id == R.id.imageview_back) {
            finish();
            return;
        }
        // Until the detail has loaded, every action but back is ignored, since the cases below
        // read detail.
        if (detail == null) {
            return;
        }
        switch (id) {
            case R.id.textview_tab_new:
                // Sort mode 0 lists the newest comments first and 1 the hottest, and the tab
                // colours follow the same index.
                adapter.setSortMode(0);
                updateTabColors(0);
                break;
            case R.id.textview_tab_hot:
                adapter.setSortMode(1);
                updateTabColors(1);
                break;
            case R.id.circleimageview_avatar:
            case R.id.textview_nick:
                Intent intent = ProfileIntents.createProfileIntent(this, detail.userId, 0);
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case R.id.layout_praise:
                togglePraise();
                break;

            case R.id.textview_follow:
                toggleFollow();
                break;

            case R.id.imageview_share:
                share(detail);
                break;

            case R.id.textview_send_comment:
                // Two checks give different messages: empty text fails the first, and text like "
                // " passes it but is blank after trim and fails the second.
                if (TextUtils.isEmpty(commentInput.getText())) {
                    ToastUtils.show(this, R.string.dm_res_commend_toast_text_empty);
                } else {
                    if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                        ToastUtils.show(this, R.string.hc_send_no_space_chat);
                    } else {
                        // The reply target saved in the tag becomes the pid, and a null tag sends
                        // 0 for a top-level comment; the list is then updated through
                        // onDanmakuSent rather than here.
                        player.sendDanmakuWithPid(commentInput.getText().toString(), commentInput.getTag() != null ? (int) commentInput.getTag() : 0);
                        commentInput.setText("");
                    }
                }
                // The keyboard is hidden whether the send went through or was rejected.
                ScreenInfo.hideSoftInput(this, commentInput);
                break;
        }
    }

    /**
     * Position 0 highlights the "new" tab; any other value highlights "hot".
     */
    private void updateTabColors(int position) {
        if (position == 0) {
            newTab.setTextColor(getResources().getColor(R.color.black));
            hotTab.setTextColor(getResources().getColor(R.color.dm_data_list_item_title_color));
        } else {
            hotTab.setTextColor(getResources().getColor(R.color.black));
            newTab.setTextColor(getResources().getColor(R.color.dm_data_list_item_title_color));
        }
    }

    private void loadDanmaku() {
        UserApi.getDanmaku(resId, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                // An empty body is ignored and keeps the list as it was.
                if (!TextUtils.isEmpty(json)) {
                    try {

                        // The same JSON feeds the player's overlay and, after parsing, the list; a
                        // parse failure is caught and printed, so the overlay can be set while the
                        // list stays empty.
                        player.setDanmakuList(json);

                        List<DmDanmakuModel> danmakus = DmDanmakuModel.parseList(new JSONArray(json));
                        adapter.addData(danmakus);
                        // The loaded list size replaces the count passed in the intent.
                        commentCount = danmakus.size();
                        commentCountView.setText("（" + danmakus.size() + "）");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(VideoDetailActivity.this, R.string.comment_load_fail);
            }
        });
    }

    private void togglePraise() {
        // Reported only when going from not praised to praised, since isSpecial is read before the
        // toggle.
        if (!detail.isSpecial) {
            ActionLogger.reportUserAction(this, detail.name, detail.resourceId, "详情");
        }
        VideoActions.toggleLike(this, detail, praiseIcon, praiseNumView);
        if (player != null) {
            // The player's praise icon is synced to whatever detail.isSpecial holds after the
            // toggle.
            player.setZan(detail.isSpecial);
        }
    }

    private void toggleFollow() {
        // Following is one-way here; an already followed uploader makes this a no-op.
        if (isFollowed(followState))
            return;
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessageResource(R.string.dm_progress_loading);
        dialog.show();

        // A loading dialog covers the request and is dismissed on both success and error.
        UserApi.addFriend(this, uid, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isFinishing()) {
                    return;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // On success the state is set to a followed value locally, the button refreshed
                // and the fan count fetched again to include the new follower.
                followState = 3;
                refreshFollowButton();
                loadFanCount();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFinishing()) {
                    return;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Time of the last accepted share request, used for an 800 ms throttle.
     */
    private long lastShareTime = 0;

    private void share(final RecommendModel model) {
        if (model == null) {
            return;
        }
        // The action is reported before the network and throttle checks, so even a rejected tap is
        // logged.
        ActionLogger.reportSystemAction(this, model.name, model.resourceId, "详情");
        if (!NetworkHelper.isConnected(this)) {
            ToastUtils.show(this, R.string.easemod_net_error_conn_and_retry);
            return;
        }
        // A second share within 800 ms is dropped: after one at 2000 ms, a tap at 2500 ms is
        // ignored and one at 2900 ms proceeds.
        long clickTime = System.currentTimeMillis();
        long duration = clickTime - lastShareTime;
        if (duration < 800) {
            return;
        }
        lastShareTime = clickTime;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("uid", uid);
            json.put("path", model.programName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // get public url
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessageText(getResources().getString(R.string.dm_create_share_url));
        dialog.show();
        // The server returns the public link in the "url" field; optString gives "" when it is
        // absent, and sharing still goes ahead with that value.
        UserApi.getShareUrl(this, uid, model.resourceId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (!isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                String url = jsonObject.optString("url");
                shareToPlatform(model, url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                if (!isFinishing()) {
                    if (!NetworkHelper.isConnected(AppContext.context)) {
                        ToastUtils.showText(AppContext.context, getResources().getString(R.string.bind_no_web));
                    } else {
                        ToastUtils.showText(AppContext.context, getResources().getString(R.string.share_fail));
                    }
                }
            }
        });
    }

    private void shareToPlatform(final RecommendModel model, String shortUrl) {
        DmZapyaUserShareModel shareModel = new DmZapyaUserShareModel();
        shareModel.type = DmZapyaUserShareModel.categoryOf("video");
        shareModel.url = model.url;
        shareModel.thumbnail = model.thumbnailUrl;
        shareModel.size = model.size;
        shareModel.name = model.name;
        // The model's duration is multiplied by 1000 before being stored as createTime, e.g. 30
        // becomes 30000.
        shareModel.createTime = model.duration * 1000;
        UserShareInfo shareInfo = new UserShareInfo(getResources().getString(R.string.share_content), shareModel.name, shareModel.url, shortUrl, shareModel);
        ShareController shareController = new ShareController(this);
        // The share type is 2 when the uploader id equals the current chat username and 3
        // otherwise.
        if (TextUtils.equals(uid, EMChatManager.getInstance().username)) {
            shareController.setShareTypeAndName(2, "detail");
        } else {
            shareController.setShareTypeAndName(3, "detail");
        }
        shareController.setContent(shareInfo);
        shareController.show2(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // A finished share is reported back to the server, and the success toast only
                // shows when a platform is given.
                UserApi.accRecommend(uid, model.programName, "share");

                if (platform != null) {
                    ToastUtils.showWithDuration(VideoDetailActivity.this, R.string.dm_share_success, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtils.showWithDuration(VideoDetailActivity.this, R.string.dm_action_faild, Toast.LENGTH_SHORT);

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the player reports state 0 it is asked to update its state again; in any other
        // state the app-level holder is told the activity resumed.
        if (player.getCurrentState() == 0) {
            player.onVideoStateChange();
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
        // Pending profile fetches are cancelled so their callbacks do not run against a destroyed
        // activity.
        profileManager.cancelAll();

        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The controller is released last, after the receiver has been removed.
        if (playerController != null) {
            playerController.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen playback if the player is fullscreen, and only a second
        // back closes the screen.
        if (GSYVideoPlayer.backFromFullscreen(this)) {
            return;
        }

        // The caller gets the resource id and the current comment count; "change" and "zanChange"
        // are always 0.
        Intent resData = new Intent();
        resData.putExtra("change", 0);
        resData.putExtra("resPath", resId);
        resData.putExtra("zanChange", 0);
        resData.putExtra("commentCount", commentCount);
        setResult(Activity.RESULT_OK, resData);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape enters fullscreen unless already in it, and any other orientation leaves
        // fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!player.isFullscreen()) {
                player.startWindowFullscreen(this, false, true, false);
            }
        } else {
            if (player.isFullscreen()) {
                player.exitFullscreen();
            }
        }
    }

    private void setupPlayer() {
        // Listening for Wi-Fi state changes starts only here, for playable resources.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);


        player.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerController.onFullscreenClick();
                // The controller is notified before the player switches to fullscreen.
                player.startWindowFullscreen(VideoDetailActivity.this, false, true, true);
            }
        });
        // The player takes the static thumbnail's place.
        thumbView.setVisibility(View.INVISIBLE);
        // With no mediaUrl, the plain url plays in mode 1; otherwise mediaUrl plays in mode 0.
        if (TextUtils.isEmpty(detail.mediaUrl)) {
            player.setMkvMode(1);
            player.setUp(detail.url, resId, new Object[]{detail.name});
        } else {
            player.setUp(detail.mediaUrl, resId, new Object[]{detail.name});
            player.setMkvMode(0);
        }

        player.getTitleTextView().setVisibility(View.INVISIBLE);
        player.setVisibility(View.VISIBLE);
        player.setLockLand(false);
        player.setRotateViewAuto(false);
        // Must be set before playback starts, or onPrepared would never enable playerController.
        player.setDanmakuCallBack(danmakuCallback);
        player.onVideoStateChange();

        //report video play
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", detail.name);
            jsonObject.put("id", detail.resourceId);
            jsonObject.put("action", "详情");
            // Records a play event whose memo is the JSON with the resource name, id and action
            // label.
            EventFlowManager.recordEventWithMemo(this, "QJ-150-0018", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the keyboard when a touch falls outside the input and send views, then lets normal
        // dispatch continue.
        SoftInputHelper.hideSoftInputOnTouchOutside(this, ev, touchViews);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Returns true when a user is logged in; otherwise it opens the login screen when showLogin is
     * set and returns false, so callers stop their action.
     */
    private boolean ensureLoggedIn(boolean showLogin) {
        UserSession session = UserSession.getInstance();
        boolean notLogin = session.isNotLoggedIn();
        if (notLogin) {
            if (showLogin) {
                Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
                intent.putExtra("login", true);
                intent.putExtra("isFinish", true);
                startActivity(intent);
            }
        }
        return !notLogin;
    }

}
