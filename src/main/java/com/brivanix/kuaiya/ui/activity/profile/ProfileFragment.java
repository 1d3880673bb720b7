/*
 * Shows a user's profile page: a header with nickname, signature, verified mark, gender background
 * and fans, follow and like counts, plus entries for reviews, actings, drafts, praise and
 * notifications. The arguments choose between the own profile and another user's. On the own
 * profile it also fetches the profile through ProfileManager and switches views by sign-in state.
 * Each onResume runs refreshData, which posts codes to eventHandler. ProfileEventHandler then
 * loads the avatar, the video counts and the friend count into fields and sends UPDATE_ codes to
 * FragmentHandler, which writes them into the views. Chat data changes, connection changes and a
 * badge subscription also trigger refreshes or count updates.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.helper.ProfileApi;
import com.brivanix.kuaiya.avatar.AvatarHelper;
import com.brivanix.kuaiya.badge.BadgeInfo;
import com.brivanix.kuaiya.badge.BadgeListener;
import com.brivanix.kuaiya.badge.BadgeManager;
import com.brivanix.kuaiya.badge.OrderedId;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.activity.AddContactActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFollowListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.activity.DmProfileEditActivity;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.CacheAwareErrorListener;
import com.brivanix.kuaiya.remote.api.CacheAwareListener;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.ui.activity.base.BaseFragment;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens for clicks on its own views and for chat data and connection changes. The chat listeners
 * are added in onCreate and removed in onDestroyView.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, ChatMessageManager.OnDataChangedListener, ChatMessageManager.OnConnectionListener {

    private ProfileManager profileManager;
    /**
     * Version returned by the last fetchProfile call; onDetach passes it to profileManager.cancel.
     */
    private int requestId;
    /**
     * FragmentHandler that applies UPDATE_ messages to the views and also runs the delayed review
     * check and the connection refreshes.
     */
    private Handler handler;

    /**
     * Review count from the last video-count response, or from AppSettings when that request
     * fails.
     */
    private int reviewVideoCount;
    private int actingVideoCount;
    private EventListener eventHandler;
    /**
     * Number of local chat contacts, set by loadLocalFollowCount and shown as the follow count.
     */
    private int followCount;
    /**
     * Profile drawn by updateUserInfo. It is read from UserSession only on the own profile and
     * stays null until then.
     */
    private UserProfile userInfo;
    private String userId; // 用户user id
    private boolean isSelf = true; // 是否为本人profile

    // UI references.
    private ImageView avatarView;
    private TextView nicknameText;
    private TextView signatureText;
    private TextView fansNumText;
    private TextView zanNumText;

    private TextView qjIdText;
    private View loginLayout;
    private View fansLayout;
    private View followLayout;

    private View notificationLayout;
    private View zansLayout;

    private View myProfileLayout;
    private View otherProfileLayout;
    private ImageView findUserButton;
    private ImageView settingButton;
    private View backButton;
    private ImageView moreButton;
    private ImageView markView;

    private TextView followNumText;
    private View headerBg;

    /**
     * 对方粉丝关注状态文字
     */
    private TextView followStateText;

    /**
     * 对方发消息按钮
     */
    private ImageView messageButton;

    private View reviewVideoLayout;                 // 评论
    private View actingVideoLayout;                 // 执导
    private View draftBoxLayout;                    // 草稿箱
    private View praiseVideoLayout;                 // 点赞

    private TextView reviewVideoNumText;            // 评论
    private TextView actingVideoNumText;            // 执导

    /**
     * Set in onDestroy. The friends request callbacks check this flag instead of isAdded.
     */
    private boolean destroyed = false;

    /**
     * Tab to open on the next review check. A value of 0 opens MyReviewActivity, and any value is
     * reset to -1 once the check runs.
     */
    private int pendingTab = -1;

    private View badgeView;
    /**
     * Key returned by registerBadges, used to unregister badgeListener in onDestroyView.
     */
    private String subscriptionId;
    private BadgeManager badgeManager;
    private BadgeListener badgeListener = new BadgeListener() {
        @Override
        public void onBadgeChanged(BadgeInfo info) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout when there is
            // nothing extra to show.
            if (info.extraCount > 0) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileManager = new ProfileManager(null);
        badgeManager = BadgeManager.getInstance();
        handler = new FragmentHandler(this);
        eventHandler = new ProfileEventHandler();
        // Without arguments, isSelf stays true and userId stays null. With arguments, type 1 (also
        // the default) marks the own profile and any other value another user's.
        if (getArguments() != null) {
            int profileType = getArguments().getInt("profile_fragment_type", 1);
            userId = getArguments().getString("userId");
            isSelf = (profileType == 1);
        }
        // An absent or empty id falls back to the signed-in user, so opening with no arguments
        // shows the current user's profile. With nobody signed in, userId becomes an empty string.
        if (userId == null || userId.isEmpty()) {
            userId = getCurrentUserId();
        }
        ChatMessageManager.getInstance(AppContext.getContext()).addDataListener(this);
        ChatMessageManager.getInstance(AppContext.getContext()).addConnectionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTopViews(view);
        initUserViews(view);
        initVideoViews(view);
        // The review check runs here on first display and again from onHiddenChanged whenever the
        // fragment is shown again.
        scheduleReviewCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground reloads the profile and requests the counts again, so
        // coming back from the edit or list screens shows current data.
        refreshData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the chat listeners added in onCreate and the badge listener registered in
        // initVideoViews, so their callbacks stop reaching this fragment's views.
        ChatMessageManager.getInstance(AppContext.getContext()).removeDataListener(this);
        ChatMessageManager.getInstance(AppContext.getContext()).removeConnectionListener(this);
        badgeManager.unregisterBadges(subscriptionId, badgeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the profile fetch started in loadProfile, using the version that call returned.
        profileManager.cancel(requestId);
    }

    @Override
    public void onDestroy() {
        // The flag is set first so friends callbacks that land during teardown return early.
        // Clearing handler drops pending UPDATE_ messages, connection refreshes and the review
        // check.
        destroyed = true;
        eventHandler.removeAll(null);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Returns the signed-in user's id, or an empty string when nobody is signed in or the id is
     * empty.
     */
    private String getCurrentUserId() {
        LoginUser user = UserSession.getInstance().getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.userId)) {
            return user.userId;
        } else {
            return "";
        }
    }

    private void initTopViews(View view) {
        myProfileLayout = view.findViewById(R.id.my_profile_layout);
        findUserButton = (ImageView) view.findViewById(R.id.find_user);
        findUserButton.setOnClickListener(this);
        settingButton = (ImageView) view.findViewById(R.id.iv_title_setting);
        settingButton.setOnClickListener(this);
        otherProfileLayout = view.findViewById(R.id.other_profile_layout);
        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        moreButton = (ImageView) view.findViewById(R.id.iv_title_more);
        moreButton.setOnClickListener(this);
        followStateText = (TextView) view.findViewById(R.id.tv_follow_state);
        followStateText.setOnClickListener(this);
        messageButton = (ImageView) view.findViewById(R.id.iv_msg);
        messageButton.setOnClickListener(this);

        // The own profile shows the find-user and settings bar; another user's profile shows back,
        // more, follow state and message.
        if (isSelf) {
            myProfileLayout.setVisibility(View.VISIBLE);
            otherProfileLayout.setVisibility(View.GONE);
        } else {
            myProfileLayout.setVisibility(View.GONE);
            otherProfileLayout.setVisibility(View.VISIBLE);
        }

    }

    private void initUserViews(View view) {
        headerBg = view.findViewById(R.id.header_bg);
        loginLayout = view.findViewById(R.id.rl_login);
        loginLayout.setOnClickListener(this);
        nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
        signatureText = (TextView) view.findViewById(R.id.tv_signature);
        qjIdText = (TextView) view.findViewById(R.id.qj_id);
        followNumText = (TextView) view.findViewById(R.id.tv_follow_num);
        fansNumText = (TextView) view.findViewById(R.id.tv_fans_num);
        zanNumText = (TextView) view.findViewById(R.id.tv_zan_num);
        followLayout = view.findViewById(R.id.ll_follow);
        followLayout.setOnClickListener(this);

        fansLayout = view.findViewById(R.id.ll_fans);
        fansLayout.setOnClickListener(this);

        zansLayout = view.findViewById(R.id.ll_zans);
        zansLayout.setOnClickListener(this);

        avatarView = (ImageView) view.findViewById(R.id.civ_avatar);
        avatarView.setOnClickListener(this);
        markView = (ImageView) view.findViewById(R.id.iv_mark);


    }

    private void initVideoViews(View view) {
        notificationLayout = view.findViewById(R.id.notification_ll);
        badgeView = view.findViewById(R.id.badge);
        // Subscribes badgeListener to these two badge ids. The returned key is kept for
        // unregistering.
        List<OrderedId> ids = new ArrayList<>();
        ids.add(new OrderedId(6, 0));
        ids.add(new OrderedId(10, 0));
        subscriptionId = badgeManager.registerBadges(ids, badgeListener);
        notificationLayout.setOnClickListener(this);

        reviewVideoLayout = view.findViewById(R.id.review_video_ll);
        reviewVideoNumText = (TextView) view.findViewById(R.id.review_video_num_tv);
        reviewVideoLayout.setOnClickListener(this);
        actingVideoLayout = view.findViewById(R.id.acting_video_ll);
        actingVideoNumText = (TextView) view.findViewById(R.id.acting_video_num_tv);
        actingVideoLayout.setOnClickListener(this);

        draftBoxLayout = view.findViewById(R.id.draft_box_ll);
        draftBoxLayout.setOnClickListener(this);
        praiseVideoLayout = view.findViewById(R.id.praise_video_ll);
        praiseVideoLayout.setOnClickListener(this);

        // 如果不是自己，则不显示通知和草稿箱功能
        if (!isSelf) {
            notificationLayout.setVisibility(View.GONE);
            draftBoxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes fansCount, which comes from the friends request, and followCount, which comes from
     * local contacts. Runs through UPDATE_FANS_FOLLOW_COUNTS after either value changes.
     */
    private void updateFollowCounts() {
        fansNumText.setText(String.valueOf(fansCount));
        followNumText.setText(String.valueOf(followCount));
    }


    /**
     * Called by FragmentHandler with the bitmap read from AvatarHelper.
     */
    public void setAvatar(Bitmap bitmap) {
        avatarView.setImageBitmap(bitmap);
    }

    /**
     * Runs on each onResume and after connection changes; the isAdded check skips it once the
     * fragment is detached. The id is filled in again here because onConnectionChanged may have
     * cleared it.
     */
    private void refreshData() {
        if (!isAdded())
            return;

        if (userId == null || userId.isEmpty()) {
            userId = getCurrentUserId();
        }
        if (isSelf) {
            loadProfile(userId);
            // This draws the profile already stored in UserSession. The fetch above saves and
            // draws its result in its callback.
            updateUserInfo();
            updateLoginState();
        }
        requestUserData();
    }

    private void loadProfile(String userId) {
        // A null id skips the fetch, while an empty id is still passed to fetchProfile.
        if (userId != null) {
            ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {
                @Override
                public void onProfileLoaded(UserProfile profile, String url) {
                    // The fetched profile is saved and drawn only while the fragment is still added.
                    if (isAdded()) {
                        UserSession.getInstance().saveProfile(profile);
                        updateUserInfo();
                    }
                }

                @Override
                public void onProfileError(String err) {
                    // Errors are only printed, and whatever profile is already stored stays on
                    // screen.
                    System.out.println(err);
                }
            }, true);
            // Keep the request id so onDetach can cancel the fetch. A cached profile comes back at
            // once and is saved for updateUserInfo.
            requestId = result.version;
            if (result.profile != null) {
                UserSession.getInstance().saveProfile(result.profile);
            }
        }
    }

    /**
     * Draws userInfo into the header; on the own profile it first takes the profile stored in
     * UserSession. When userInfo is null, no view is changed.
     */
    private void updateUserInfo() {
        if (isSelf) {
            userInfo = UserSession.getInstance().getProfile();
        }
        if (userInfo != null) {
            String nicknameStr = userInfo.getNickname();
            // The id line shows userId rather than any field of the profile.
            qjIdText.setText(String.format(getResources().getString(R.string.qj_id), userId));
            if (TextUtils.isEmpty(nicknameStr)) {
                nicknameStr = userId;
            }
            nicknameText.setText(nicknameStr);

            // Long names get a smaller font: "abcdefghi" has 9 characters and is drawn at 20 sp,
            // while "abcdefgh" is drawn at 24 sp.
            if (nicknameStr.length() >= 9) {
                nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }

            String signatureStr = userInfo.getSignature();
            // An empty signature shows the default text from resources.
            if (!TextUtils.isEmpty(signatureStr)) {
                signatureText.setText(signatureStr);
            } else {
                signatureText.setText(getResources().getString(R.string.easemod_user_sg_default));
            }

            if (userInfo.isVerified()) {
                markView.setVisibility(View.VISIBLE);
            } else {
                markView.setVisibility(View.GONE);
            }

            // Any profile for which isMale is false gets the female background.
            if (userInfo.isMale()) {
                headerBg.setBackgroundResource(R.drawable.hc_mine_male_bg);
            } else {
                headerBg.setBackgroundResource(R.drawable.hc_mine_female_bg);
            }
            // The like count view shows the profile's share count.
            String shareCount = String.valueOf(userInfo.getShareCount());
            zanNumText.setText(shareCount);

        }

    }

    private void requestUserData() {
        if (!UserSession.getInstance().isNotLoggedIn()) {
            // On the own profile the avatar is reloaded 1 s later, while the counts are requested
            // at once. When signed out, nothing is requested and the numbers keep their last values.
            if (isSelf) {
                eventHandler.sendEmptyMessageDelayed(1001, 1000L); // avatar
            }
            eventHandler.sendEmptyMessage(1004); // fans and follow counts
            eventHandler.sendEmptyMessage(1003); // video counts
        }
    }

    /**
     * Called only on the own profile. When signed out, it puts the login prompt in the id line,
     * hides the header texts and counts with INVISIBLE so their space stays, and hides the entry
     * rows with GONE.
     */
    private void updateLoginState() {
        // 是否登陆
        LoginUser user = UserSession.getInstance().getCurrentUser();
        // A logged-in flag with no current user is still treated as signed out.
        if (UserSession.getInstance().isNotLoggedIn() || user == null) {
            qjIdText.setText(R.string.dm_login_text);
            nicknameText.setVisibility(View.INVISIBLE);
            signatureText.setVisibility(View.INVISIBLE);
            fansLayout.setVisibility(View.INVISIBLE);
            zansLayout.setVisibility(View.INVISIBLE);
            followLayout.setVisibility(View.INVISIBLE);
            reviewVideoLayout.setVisibility(View.GONE);
            notificationLayout.setVisibility(View.GONE);
            reviewVideoLayout.setVisibility(View.GONE);
            actingVideoLayout.setVisibility(View.GONE);
            draftBoxLayout.setVisibility(View.GONE);
            praiseVideoLayout.setVisibility(View.GONE);
        } else {
            nicknameText.setVisibility(View.VISIBLE);
            signatureText.setVisibility(View.VISIBLE);
            fansLayout.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.VISIBLE);
            zansLayout.setVisibility(View.VISIBLE);
            reviewVideoLayout.setVisibility(View.VISIBLE);
            notificationLayout.setVisibility(View.VISIBLE);
            reviewVideoLayout.setVisibility(View.VISIBLE);
            actingVideoLayout.setVisibility(View.VISIBLE);
            draftBoxLayout.setVisibility(View.VISIBLE);
            praiseVideoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results act; a cancelled screen leaves the page unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 1000 only reloads the avatar 1 s later.
                case 1000:
                    eventHandler.sendEmptyMessageDelayed(1001, 1000L);
                    break;

                case 1002:// 编辑信息，重新拉数据
                    // Redraws at once from the stored profile; the avatar follows after 1 s.
                    updateUserInfo();
                    eventHandler.sendEmptyMessageDelayed(1001, 1000L);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields bound in the init methods; a view that
        // matches none does nothing.
        if (v == backButton) {
            getActivity().onBackPressed();
        } else if (v == loginLayout) {
            // The login row opens login only while signed out.
            if (UserSession.getInstance().isNotLoggedIn()) {
                openLogin();
            }

        } else if (v == avatarView) {
            // Editing opens only on the own profile while signed in, and its result returns to
            // onActivityResult as code 1002.
            if (!UserSession.getInstance().isNotLoggedIn() && isSelf) {
                Intent i = new Intent(AppContext.getContext(), DmProfileEditActivity.class);
                startActivityForResult(i, 1002);
            }
        } else if (v == settingButton) {
            startActivity(new Intent(getContext(), DmSettingActivity.class));

        } else if (v == findUserButton) {
            startActivity(new Intent(getContext(), AddContactActivity.class));

        } else if (v == fansLayout) {
            startActivity(new Intent(getContext(), DmFansListActivity.class));

        } else if (v == followLayout) {
            startActivity(new Intent(getContext(), DmFollowListActivity.class));

        } else if (v == notificationLayout) {
            startActivity(new Intent(getContext(), DmChatAllHistoryActivity.class));
        } else if (reviewVideoLayout == v) {
            openMyReviews();
        } else if (actingVideoLayout == v) {
            openMyActings();
        } else if (draftBoxLayout == v) {
            startActivity(new Intent(getContext(), MyDraftActivity.class));
        } else if (praiseVideoLayout == v) {
            // Passes the shown user's id and gender, or false when no profile is loaded.
            PraiseActivity.start(getActivity(), userId, true, userInfo != null && userInfo.isMale());
        }
    }

    /**
     * Set before the fragment is shown; the next scheduleReviewCheck consumes it.
     */
    public void setPendingTab(int pendingTab) {
        this.pendingTab = pendingTab;
    }

    private void openMyReviews() {
        startActivity(new Intent(getContext(), MyReviewActivity.class));
    }

    private void openMyActings() {
        // Passes the shown user's id and marks the list as the user's own actings.
        Intent intent = new Intent(getContext(), UserActingActivity.class);
        intent.putExtra("key_user_id", userId);
        intent.putExtra("key_is_my_actings", true);
        startActivity(intent);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            scheduleReviewCheck();
        }
    }

    /**
     * After 500 ms, opens the reviews screen if pendingTab is 0, then resets it to -1 so each
     * request fires once. For example, setPendingTab(0) and then showing the fragment opens
     * MyReviewActivity, while setPendingTab(2) is simply cleared.
     */
    public void scheduleReviewCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingTab == 0) {
                    openMyReviews();
                }
                pendingTab = -1;
            }
        }, 500);
    }

    @Override
    public void onDataChanged() {
        // Chat data changes only recount the local contacts, and only while signed in.
        if (!UserSession.getInstance().isNotLoggedIn()) {
            loadLocalFollowCount();
        }
    }

    /**
     * After a disconnect, the counts are zeroed and, on the own profile, userId is cleared, so refreshData takes the
     * signed-in user's id again, or "" if nobody is signed in. Posting through handler keeps the
     * reset and refresh off the caller's thread.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        if (isAdded() && !connected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fansCount = 0;
                    followCount = 0;
                    if (isSelf) {
                        userId = null;
                    }
                    refreshData();
                }
            });
        } else if (isAdded()) {
            // On reconnect, the current id and counts are kept and the page is simply refreshed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    /**
     * Left empty; this fragment refreshes through onResume and connection changes instead.
     */
    @Override
    public void onRefresh() {
    }

    private void openLogin() {
        Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
        intent.putExtra("login", true);
        startActivity(intent);
    }


    /**
     * Does the work for codes posted by requestUserData and onActivityResult. Code 1001 reads the
     * avatar bitmap, 1003 requests the video counts, and 1004 requests the fans count and recounts
     * local contacts. Results are handed to handler rather than written to the views here.
     */
    class ProfileEventHandler extends EventListener {
        @Override
        public void handleMessage(EventMessage msg) {
            super.handleMessage(msg);
            if (handler != null) {
                switch (msg.what) {
                    case 1001:
                        Bitmap bitmap = AvatarHelper.getAvatarBitmap();
                        // A null bitmap leaves the current avatar in place.
                        if (handler != null && bitmap != null) {
                            handler.sendMessage(handler.obtainMessage(UPDATE_AVATAR, bitmap));
                        }
                        break;
                    case 1003:
                        loadVideoCounts();
                        break;
                    case 1004:
                        loadFriends();
                        loadLocalFollowCount();
                        break;
                }
            }
        }
    }


    /**
     * UPDATE_ codes go to FragmentHandler and are separate from the 1001, 1003 and 1004 codes used
     * with eventHandler.
     */
    private static final int UPDATE_AVATAR = 1101;
    private static final int UPDATE_VIDEO_COUNTS = 1103;
    private static final int UPDATE_FANS_FOLLOW_COUNTS = 1104;

    /**
     * Applies UPDATE_ messages to the fragment returned by get(); when get() gives null, the
     * message is dropped.
     */
    static class FragmentHandler extends WeakHandler<ProfileFragment> {

        public FragmentHandler(ProfileFragment profileFragment) {
            super(profileFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (get() != null) {
                switch (msg.what) {
                    case UPDATE_AVATAR:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (bitmap != null) {
                            get().setAvatar(bitmap);
                        }
                        break;
                    case UPDATE_VIDEO_COUNTS:
                        get().updateVideoCounts();
                        break;
                    case UPDATE_FANS_FOLLOW_COUNTS:
                        get().updateFollowCounts();
                        break;
                }
            }
        }
    }

    private void loadLocalFollowCount() {
        // The follow count is the size of the local chat contact list, not a value from the
        // server.
        followCount = ChatSessionManager.getInstance().getContacts().size();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(UPDATE_FANS_FOLLOW_COUNTS));
        }
    }


    /**
     * Fans count from the last friends response. It is 0 when the request fails or the response
     * has no "size" field.
     */
    private int fansCount;
    private void updateVideoCounts() {
        reviewVideoNumText.setText(String.valueOf(reviewVideoCount));
        actingVideoNumText.setText(String.valueOf(actingVideoCount));
    }

    /**
     * The response field "count" becomes the review count and "count1" the acting count, each 0 if
     * absent. Both are saved in AppSettings so a failed request can show the last known values, or
     * 0 if none were saved.
     */
    private void loadVideoCounts() {
        ProfileApi.requestRecommendCount(userId, new CacheAwareListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response, boolean b) {
                // Callbacks that arrive after detach are ignored, so no views of a removed
                // fragment are written.
                if (!isAdded())
                    return;
                reviewVideoCount = response.optInt("count", 0);
                actingVideoCount = response.optInt("count1", 0);
                AppSettings.getInstance().putInt("dm_recommend_review_video_count", reviewVideoCount);
                AppSettings.getInstance().putInt("dm_recommend_acting_video_count", actingVideoCount);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UPDATE_VIDEO_COUNTS));
                }
            }

        }, new CacheAwareErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError, boolean b) {
                if (!isAdded())
                    return;
                reviewVideoCount = AppSettings.getInstance().getInt("dm_recommend_review_video_count", 0);
                actingVideoCount = AppSettings.getInstance().getInt("dm_recommend_acting_video_count", 0);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UPDATE_VIDEO_COUNTS));
                }
            }
        });
    }

    private void loadFriends() {
        // Requests the user's friend list with empty offset and limit, f set to 1 and t to 2, and
        // reads only its "size" field as the fans count.
        String url = ApiUrls.buildUrl(ApiUrls.format(
                "/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", "", "", userId, "1", 2));
        RequestQueue queue = RequestQueues.get(AppContext.context);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        Logger.logInfo("gq", obj.toString());
                        // Checks destroyed rather than isAdded, so a response that arrives after
                        // detach but before onDestroy still updates the count.
                        if (destroyed)
                            return;
                        fansCount = obj.optInt("size");
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(UPDATE_FANS_FOLLOW_COUNTS));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logInfo("gq", volleyError.toString());
                if (destroyed)
                    return;
                fansCount = 0;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UPDATE_FANS_FOLLOW_COUNTS));
                }
            }
        });
        // Tagged with the fragment's tag and marked cacheable for Volley; the headers come from
        // NetworkHelper.
        request.setTag(this.getTag());
        request.setShouldCache(true);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
        queue.add(request);
    }
}
