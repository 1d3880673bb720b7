/*
 * Plays one recommended video on a loop and surrounds it with author info, a comment list, and
 * praise, share, follow and (from the profile entry only) delete and save actions. onViewCreated
 * reads the entry source from the arguments and picks the model from the PlayManager controller
 * based on it. It then creates the player, wires listeners in initViews, and fills views in
 * bindModel. bindModel asks the presenter for comments and the follow relation, then starts
 * playback after a network check. The presenter must be set through setPresenter before the view
 * is created, and it reports back through addDanmaku(s), onPraised and showFollowState. The player
 * follows onResume, onPause and onDestroy.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmDanmakuModel;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.helper.PlayManager;
import com.brivanix.kuaiya.helper.ProfileApi;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.base.BaseFragment;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.ui.dialog.NetworkTipHelper;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerViewWrapper;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.download.DownloadHelper;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.util.DateUtils;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.Date;
import java.util.List;

public class ActingPlayFragment extends BaseFragment implements ActingPlayContract.ActingPlayView {

    /**
     * Entry-source values read from the "play_come_from" argument. They decide whether the model
     * is fetched by current index or as the current model, whether the more button shows, and how
     * updatePlayManager writes back to the controller.
     */
    private static final int COME_FROM_PAGE = 0;
    private static final int COME_FROM_RECENT = 1;
    private static final int COME_FROM_PROFILE = 2;

    private boolean isPlayerReady = false;
    /**
     * Starts empty so the equals checks against model.userId still work when nobody is logged in.
     * It only changes when a logged-in user with a non-empty id is found.
     */
    private String currentUserId = "";
    private int comeFrom = COME_FROM_PAGE;

    private View backIcon;
    private TXVodPlayer player;
    private TXCloudVideoView playView;
    private View progressBar;

    private CircleImageView avatar;
    private TextView title;
    private TextView viewCount;
    private TextView author;

    private TextView commentCount;
    private ImageView commentIcon;

    private ImageView shareButton;
    private ClapImageView praiseButton;
    private TextView praiseCount;

    private View commentListWrapper;
    private DmRecyclerViewWrapper commentList;
    private CommentAdapter commentAdapter;
    private LinearLayoutManager layoutManager;
    private EditText commentInput;
    private TextView submitButton;

    private ImageView addFollowButton;
    private View infoWrapper;
    private View buttonArea;

    private View moreWrapper;
    private View moreButton;
    private View mineDeleteWrapper;
    private View mineSaveWrapper;

    private Handler handler;
    private RecommendModel model;
    protected RequestManager imageLoader;
    private ProfileManager profileManager;

    private ActingPlayContract.ActingPlayPresenter presenter;

    /**
     * Holds the raw value from presenter.queryRelation; isFollowing treats 1 and 3 as following.
     */
    private int followState;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_acting_play, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // A missing arguments bundle stops the screen with an exception. A bundle without the key
        // falls back to 0, the page entry.
        if (bundle != null) {
            comeFrom = bundle.getInt("play_come_from", 0);
        } else {
            throw new RuntimeException("pls finger out the EXTRA_COME_FROM");
        }

        // One manager serves both the header avatar and every comment row, so profiles fetched for
        // one can be reused by the other.
        profileManager = new ProfileManager(null);
        imageLoader = Glide.with(getContext());

        // The player must exist before bindModel, which attaches it to playView and may start
        // playback.
        player = new TXVodPlayer(getContext());
        initPlayerConfig();
        player.setRenderMode(0);
        player.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle bundle) {
                // playback ended: loop from the start
                if (2006 == event) {
                    player.seek(0);
                    player.resume();
                }
                // playback began
                if (2004 == event) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // buffering
                if (2007 == event) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {

            }
        });
        // This Handler is bound to the thread running onViewCreated. onPraised posts to
        // it.
        handler = new Handler();
        // Page and profile entries look the model up by the controller's current index, while the
        // recent entry takes the controller's current model directly. Any other comeFrom value
        // leaves model null.
        switch (comeFrom) {
            case COME_FROM_PAGE:
            case COME_FROM_PROFILE:
                int index = PlayManager.getController().getCurrentIndex();
                model = PlayManager.getController().getModelAt(index);
                break;
            case COME_FROM_RECENT:
                model = PlayManager.getController().getCurrentModel();
                break;
        }

        // Read before initViews, which compares the user id with model.userId to hide the follow
        // button on the user's own videos.
        LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        if (loginUser != null && ! TextUtils.isEmpty(loginUser.userId)) {
            currentUserId = loginUser.userId;
        }

        // initViews must run first because bindModel writes into the views it finds and reads the
        // presenter-driven follow state into addFollowButton.
        initViews(view);
        bindModel(model);
    }

    /**
     * Playback cache lives under the external storage directory and is capped at 50 items.
     */
    private void initPlayerConfig() {
        TXVodPlayConfig config = new TXVodPlayConfig();
        config.setCacheFolderPath(Environment.getExternalStorageDirectory().getPath() + "/HCHome/.cache");
        config.setMaxCacheItems(50);
        player.setConfig(config);
    }

    @Override
    public void setPresenter(ActingPlayContract.ActingPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void addDanmaku(DmDanmakuModel danmaku) {
        // New comments go to position 0, so the newest appears on top. The count label is then
        // taken from the adapter and replaces the initial value that bindModel set from
        // getChapterCountText.
        commentAdapter.addItem(danmaku, 0);
        commentCount.setText(String.valueOf(commentAdapter.getDataCount()));
    }

    @Override
    public void addDanmakus(List<DmDanmakuModel> danmakus) {
        // Loaded comments are appended after any already present; the label again shows the
        // adapter's total.
        commentAdapter.addData(danmakus);
        commentCount.setText(String.valueOf(commentAdapter.getDataCount()));
    }

    @Override
    public void onVideoReady() {
    }

    @Override
    public void onPraised(boolean liked) {
        if (liked) {
            // The work is posted to the handler made in onViewCreated, so these view updates run
            // on that thread even when this method is called from elsewhere. Only liked == true
            // does anything.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // isSpecial picks the forward or reverse clap animation. The count text is
                    // read from model again, so the label shows whatever the model holds when this
                    // runnable runs.
                    if (model.isSpecial) {
                        praiseButton.startForward();
                    } else {
                        praiseButton.startReverse();
                    }
                    praiseCount.setText(model.getSubCountText());
                    // Writes the model back into the play controller so the list screen sees the
                    // updated praise.
                    updatePlayManager();
                }
            });
        }
    }

    @Override
    public void showFollowState(int state) {
        // Own videos are skipped entirely, so the button hidden in initViews stays GONE.
        if (!currentUserId.equals(model.userId)) {
            if (isFollowing(state)) {
                // Following: the button is hidden at once and a fade is also started, which ends
                // by setting INVISIBLE again with alpha at 0.
                addFollowButton.setVisibility(View.INVISIBLE);
                animateVisibility(this.addFollowButton, View.INVISIBLE);
            } else {
                // Not following: any running fade is stopped and alpha restored to 1, because a
                // finished fade leaves the view fully transparent even when visible.
                addFollowButton.animate().cancel();
                addFollowButton.setAlpha(1f);
                addFollowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds every view and attaches click handlers. It reads model.userId and currentUserId, so
     * both must be set before it runs.
     */
    private void initViews(View view) {
        backIcon = view.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        playView = (TXCloudVideoView) view.findViewById(R.id.play_view);
        avatar = (CircleImageView) view.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile; when no intent is returned nothing starts.
                Intent intent = ProfileIntents.createProfileIntent(getActivity(), model.userId, 0);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        title = (TextView) view.findViewById(R.id.title);
        viewCount = (TextView) view.findViewById(R.id.view_count);
        author = (TextView) view.findViewById(R.id.author);
        commentIcon = (ImageView) view.findViewById(R.id.comment_icon);
        commentCount = (TextView) view.findViewById(R.id.comment_count);
        infoWrapper = view.findViewById(R.id.info_wrapper);
        buttonArea = view.findViewById(R.id.button_area);

        commentListWrapper = view.findViewById(R.id.comment_list_wrapper);
        commentList = (DmRecyclerViewWrapper) view.findViewById(R.id.comment_list);
        // Centered white text that the list wrapper shows when the adapter holds no comments.
        TextView emptyView = new TextView(getContext());
        emptyView.setText(R.string.no_comment);
        emptyView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(params);
        commentList.setEmptyView(emptyView);
        commentInput = (EditText) view.findViewById(R.id.et_comment);

        commentAdapter = new CommentAdapter(getContext());
        commentList.setAdapter(commentAdapter);
        layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(layoutManager);

        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounce plays even when the user is not logged in and is sent to the login
                // screen instead.
                bounceView(commentIcon);
                if (!requireLogin(true)) {
                    return;
                }
                // Opens the comment panel only when it is GONE, fading out the info block and
                // button column so the three never show together; a tap while it is open does
                // nothing.
                if (commentListWrapper.getVisibility() == View.GONE) {
                    animateVisibility(commentListWrapper, View.VISIBLE);
                    animateVisibility(infoWrapper, View.INVISIBLE);
                    animateVisibility(buttonArea, View.INVISIBLE);
                }
            }
        });
        commentListWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the panel's wrapper closes it, restores the info block and buttons, and
                // hides the keyboard opened for the input.
                if (commentListWrapper.getVisibility() == View.VISIBLE) {
                    animateVisibility(commentListWrapper, View.GONE);
                    animateVisibility(infoWrapper, View.VISIBLE);
                    animateVisibility(buttonArea, View.VISIBLE);
                    ScreenInfo.hideKeyboard(getActivity(), commentInput);
                }
            }
        });
        submitButton = (TextView) view.findViewById(R.id.btn_submit_comment);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = commentInput.getText().toString();
                // Whitespace-only text, for example "   ", trims to length 0 and only shows a
                // toast.
                if (msg.trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.hc_send_no_space_chat, Toast.LENGTH_SHORT).show();
                } else {
                    // The comment is sent with the video's resourceId and two zero arguments. The
                    // input is cleared at once, without waiting for any result.
                    presenter.sendDanmaku(model.resourceId, msg, 0, 0, getContext());
                    commentInput.setText("");
                    ScreenInfo.hideKeyboard(getActivity(), commentInput);
                }
            }
        });

        shareButton = (ImageView) view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bounceView(shareButton);
                if (!requireLogin(true)) {
                    return;
                }
                // Passes both the model and its author id to the presenter's share flow.
                presenter.share(getActivity(), model, model.userId);
            }
        });

        praiseButton = (ClapImageView) view.findViewById(R.id.praise);
        praiseCount = (TextView) view.findViewById(R.id.praise_count);
        praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bounceView(praiseButton);
                if (!requireLogin(true)) {
                    return;
                }
                // Only asks the presenter; the button and count change later in onPraised, and
                // only when it reports liked == true.
                presenter.praise(getContext(), model);
            }
        });

        addFollowButton = (ImageView) view.findViewById(R.id.add_follow);
        // The user's own videos never show the follow button. showFollowState keeps that rule for later
        // state changes.
        if (currentUserId.equals(model.userId)) {
            addFollowButton.setVisibility(View.GONE);
        }
        addFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!requireLogin(true)) {
                    return;
                }
                // Follows the video's author; the button's state changes only through
                // showFollowState.
                presenter.follow(getActivity(), model.userId);
            }
        });

        moreWrapper = view.findViewById(R.id.more_wrapper);
        moreButton = view.findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bounceView(moreButton);
                if (!requireLogin(true)) {
                    return;
                }
                // Same panel swap as the comment icon, but for the more panel holding the delete
                // and save rows.
                if (moreWrapper.getVisibility() == View.GONE) {
                    animateVisibility(moreWrapper, View.VISIBLE);
                    animateVisibility(infoWrapper, View.INVISIBLE);
                    animateVisibility(buttonArea, View.INVISIBLE);
                }
            }
        });
        moreWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the more panel outside its rows closes it and brings the info block and
                // buttons back.
                if (moreWrapper.getVisibility() == View.VISIBLE) {
                    animateVisibility(moreWrapper, View.GONE);
                    animateVisibility(infoWrapper, View.VISIBLE);
                    animateVisibility(buttonArea, View.VISIBLE);
                }
            }
        });
        // Only the profile entry keeps the more button, so delete and save are reachable only from
        // there.
        if (COME_FROM_PROFILE != comeFrom) {
            moreButton.setVisibility(View.GONE);
        }
        mineDeleteWrapper = view.findViewById(R.id.mine_delete_wrapper);
        mineDeleteWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmDelete only shows a dialog and returns, so the panel closes while the
                // dialog is still open.
                confirmDelete();
                if (moreWrapper.getVisibility() == View.VISIBLE) {
                    animateVisibility(moreWrapper, View.GONE);
                    animateVisibility(infoWrapper, View.VISIBLE);
                    animateVisibility(buttonArea, View.VISIBLE);
                }
            }
        });
        mineSaveWrapper = view.findViewById(R.id.mine_save_wrapper);
        mineSaveWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current video file under the video's name after URL and network
                // checks.
                startDownload(model.mediaUrl, model.name);
                if (moreWrapper.getVisibility() == View.VISIBLE) {
                    animateVisibility(moreWrapper, View.GONE);
                    animateVisibility(infoWrapper, View.VISIBLE);
                    animateVisibility(buttonArea, View.VISIBLE);
                }
            }
        });
        progressBar = view.findViewById(R.id.progress_bar);
    }

    /**
     * Asks for confirmation first; the cancel button does nothing beyond closing the dialog.
     */
    private void confirmDelete() {
        new DmAlertDialog.Builder(getContext())
                .setMessageResource(R.string.dm_dialog_delete_confirm)
                .setPositiveButtonResource(R.string.dm_dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final LoadingDialog dialog = new LoadingDialog(getActivity());
                        dialog.setMessage(R.string.logs_deleting);
                        // The loading dialog can be dismissed by touching outside it, but the
                        // request keeps running and its listeners still fire.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        // On success the item is dropped from the play list and the activity
                        // finishes. The error listener closes the loading dialog and shows a
                        // failure toast.
                        ProfileApi.enqueueRecommend(model.resourceId, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                ToastUtils.showToast(getActivity(), R.string.new_profile_delete_success);
                                dialog.dismiss();
                                // Removes whatever index the controller reports as current when
                                // the response arrives, then closes the activity.
                                PlayManager.getController().deleteItem(PlayManager.getController().getCurrentIndex());
                                getActivity().finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), R.string.dm_action_faild);
                                }
                            }
                        });
                    }
                }).setNegativeButtonResource(R.string.dm_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void startDownload(final String url, final String name) {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast(getActivity(), R.string.download_url_error);
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            ToastUtils.showToast(getActivity(), R.string.download_url_error);
            return;
        }

        NetworkTipHelper tipHelper = new NetworkTipHelper(getActivity());
        // Download is queued only if the user confirms in the network tip. The Wi-Fi flag chosen
        // there is passed to the download queue.
        tipHelper.setListener(new NetworkTipHelper.ChoiceListener() {
            @Override
            public void onChoice(boolean isConfirm, boolean isWifi) {
                if (isConfirm) {
                    DownloadHelper.getInstance().enqueueDownload(url, name, isWifi);
                }
            }
        });
        tipHelper.showDataWarning(-1L);
    }

    /**
     * Fills the header and counters from the model, then asks for comments and the follow
     * relation, and finally starts playback through the network check.
     */
    private void bindModel(RecommendModel model) {
        loadAvatar(model);
        title.setText(model.name);
        viewCount.setText(model.getWeightText());
        commentCount.setText(model.getChapterCountText());

        // The player is bound to its view before checkNetworkAndPlay, since Wi-Fi starts playback
        // immediately.
        player.setPlayerView(playView);
        presenter.loadDanmakus(model.resourceId);
        // The first argument is fixed at 2; only the boolean depends on isSpecial, matching the
        // animation choice in onPraised.
        if (model.isSpecial) {
            praiseButton.setClapStyle(2, true);
        } else {
            praiseButton.setClapStyle(2, false);
        }
        praiseCount.setText(model.getSubCountText());

        // The value from queryRelation is kept as the follow state and applied through showFollowState.
        followState = presenter.queryRelation(model.userId);
        showFollowState(followState);
        checkNetworkAndPlay(model.mediaUrl, model.resourceId);
    }

    /**
     * No active network shows a toast and finishes the activity, and Wi-Fi plays at once. Any
     * other network type asks first, and cancelling leaves the screen open with the video not
     * started. If the connectivity service is null, nothing happens and nothing plays.
     */
    private void checkNetworkAndPlay(final String url, final String resourceId) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                ToastUtils.showToast(getContext(), R.string.no_network);
                getActivity().finish();
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    startPlay(url, resourceId);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.tips_not_wifi);
                    builder.setPositiveButton(R.string.tips_not_wifi_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startPlay(url, resourceId);
                        }
                    });
                    builder.setNegativeButton(R.string.tips_not_wifi_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    private void startPlay(String url, String id) {
        player.startPlay(url);
        // The watch call is made each time playback starts, including after the non-Wi-Fi
        // confirmation, with null for both remaining arguments.
        UserApi.watchUp(id, null, null);
    }

    /**
     * Page and profile entries mark the controller's current index as played; the recent entry
     * stores this fragment's model as the controller's current model.
     */
    private void updatePlayManager() {
        if (comeFrom == COME_FROM_PAGE || comeFrom == COME_FROM_PROFILE) {
            PlayManager.getController().onItemPlayed(PlayManager.getController().getCurrentIndex());
        }
        if (comeFrom == COME_FROM_RECENT) {
            PlayManager.getController().setCurrentModel(model);
        }
    }

    private boolean isFollowing(int state) {
        // Only 1 and 3 count as following. Any other value, for example 0 or 2, makes
        // showFollowState show the follow button.
        return (state == 1 || state == 3);
    }

    /**
     * The default avatar shows first. A profile returned from cache is applied right away, and the
     * callback applies a fetched one with the same Glide request and author name.
     */
    private void loadAvatar(RecommendModel model) {
        avatar.setImageResource(R.drawable.default_avatar);
        UserProfile profile = profileManager.getCachedOrFetch(model.userId,
                new ProfileManager.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(UserProfile profile, String tag) {
                        imageLoader.load(profile.getAvatar())
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .error(R.drawable.default_avatar)
                                .into(avatar);
                        author.setText(profile.getDisplayName());
                    }

                    @Override
                    public void onProfileError(String userId) {
                    }
                });
        if (profile != null) {
            imageLoader.load(profile.getAvatar())
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.default_avatar)
                    .into(avatar);
            author.setText(profile.getDisplayName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback and tears down the render view when the fragment is destroyed.
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback pauses whenever the fragment pauses and resumes with it, so the loop does not
        // run in the background.
        pausePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayer();
    }

    private void releasePlayer() {
        player.stopPlay(true);
        playView.onDestroy();
    }

    private void pausePlayer() {
        player.pause();
    }

    private void resumePlayer() {
        player.resume();
    }

    /**
     * Returns false after closing an open comment panel, meaning the back press is consumed; true
     * lets the caller go back. Only the comment panel is checked, so an open more panel still
     * returns true.
     */
    public boolean handleBack() {
        if (commentListWrapper.getVisibility() == View.VISIBLE) {
            animateVisibility(commentListWrapper, View.GONE);
            animateVisibility(infoWrapper, View.VISIBLE);
            animateVisibility(buttonArea, View.VISIBLE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scales the view from 1 to 0.8 and back to 1 over 500 ms. The overshoot interpolator pushes
     * values past the targets near the ends, giving a slight rebound.
     */
    private void bounceView(final View view) {
        ValueAnimator animator = ObjectAnimator.ofFloat(1, 0.8f, 1);
        animator.setDuration(500).addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (float) animation.getAnimatedValue();
                        view.setScaleX(s);
                        view.setScaleY(s);
                    }
                }
        );
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    /**
     * Rows inflate the comment item layout, and binding hands the item at the position to its
     * holder.
     */
    private class CommentAdapter extends HeaderFooterAdapter<DmDanmakuModel> {

        public CommentAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder<DmDanmakuModel> createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActingPlayFragment.this.getContext())
                    .inflate(R.layout.listitem_acting_comment, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void bindItemHolder(BaseViewHolder<DmDanmakuModel> holder, int position) {
            DmDanmakuModel model = getItem(position);
            holder.bind(model, position);
        }
    }

    /**
     * Remembers the sender it was last bound to, so late profile callbacks from a recycled row can
     * be dropped.
     */
    private class CommentViewHolder extends BaseViewHolder<DmDanmakuModel> {

        private CircleImageView avatarView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView messageView;
        private String boundSender;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }

        @Override
        public void bind(DmDanmakuModel entity, int position) {
            // pool is parsed as epoch milliseconds; text that is not a number makes parseLong
            // throw NumberFormatException.
            long time = Long.parseLong(entity.pool);
            timeView.setText(DateUtils.getTimestampString(new Date(time)));
            messageView.setText(entity.message);
            final String sender = entity.sender;
            boundSender = sender;
            // Clearing the previous Glide request and resetting the avatar and nickname keeps a
            // recycled row from showing the last sender while the new profile loads.
            Glide.clear(avatarView);
            avatarView.setImageResource(R.drawable.default_avatar);
            nicknameView.setText("");
            UserProfile profile = profileManager.getCachedOrFetch(entity.sender,
                    new ProfileManager.ProfileCallback() {
                        @Override
                        public void onProfileLoaded(UserProfile profile, String tag) {
                            // Dropped if the row was rebound meanwhile. For example, if a row
                            // bound to sender A is rebound to B, A's late profile no longer
                            // matches boundSender and is ignored.
                            if (!TextUtils.equals(sender, boundSender)) {
                                return;
                            }
                            imageLoader.load(profile.getAvatar())
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .error(R.drawable.default_avatar)
                                    .into(avatarView);
                            nicknameView.setText(profile.getDisplayName());
                        }

                        @Override
                        public void onProfileError(String userId) {
                        }
                    });
            // A cached profile is applied immediately, with the same load as in the callback.
            if (profile != null) {
                imageLoader.load(profile.getAvatar())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.default_avatar)
                        .into(avatarView);
                nicknameView.setText(profile.getDisplayName());
            }
        }
    }

    /**
     * Any running animation on the view is cancelled first, so the new fade starts from the
     * current alpha. Hiding changes visibility only when the fade-out ends, so the view stays
     * visible while it fades. Showing sets VISIBLE at the start, so the fade-in can be seen. Alpha
     * is left at 0 after hiding, and a plain show must set it back to 1.
     */
    private void animateVisibility(final View view, final int visibility) {
        view.animate().cancel();
        // Values other than VISIBLE, INVISIBLE and GONE only cancel the running animation and
        // change nothing else.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            view.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(visibility);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        } else if (visibility == View.VISIBLE) {
            view.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    view.setVisibility(visibility);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        }
    }

    /**
     * Returns whether a user is logged in. When not logged in and redirect is true, it also opens
     * the login screen with both flags set to true. Every caller here passes true.
     */
    private boolean requireLogin(boolean redirect) {
        boolean result = !UserSession.getInstance().isNotLoggedIn();
        if (!result && redirect) {
            Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            intent.putExtra("isFinish", true);
            startActivity(intent);
        }
        return result;
    }

    /**
     * Without a bundle no arguments are set, and onViewCreated will then throw, since it requires
     * the entry source.
     */
    public static ActingPlayFragment newInstance(Bundle bundle) {
        ActingPlayFragment fragment = new ActingPlayFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

}
