/*
 * Displays another user's profile and the actions on it, starting from the "userId" fragment
 * argument read in onCreate. Once the activity exists, loadData starts the profile fetch, the
 * relation query and three count requests. The count callbacks store their numbers in fields and
 * post message 1103 or 1104 to ProfileHandler, which writes them into the text views. The fields
 * are read only at that point. The followState field decides whether the follow button, message
 * icon and more icon are shown, and follow or unfollow requests change it. onDestroy and onDetach
 * stop the listener, the pending messages and the profile request.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFollowListActivity;
import com.brivanix.kuaiya.es.ui.adapter.ContactItem;
import com.brivanix.kuaiya.helper.ProfileApi;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.CacheAwareErrorListener;
import com.brivanix.kuaiya.remote.api.CacheAwareListener;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.base.BaseFragment;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.other.OtherReviewActivity;
import com.brivanix.kuaiya.ui.adpt.ListEntry;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.ui.view.PopupMenu;
import com.brivanix.kuaiya.ui.view.PopupMenuItem;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.util.NetworkUtil;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows another user's profile. It hides own-profile sections, loads the profile, follow
 * relation and counts, and reloads counts when events 1003 or 1004 arrive.
 */
public class OtherProfileFragment extends BaseFragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    private boolean destroyed = false;
    private long lastRefreshTime = 0;
    private long lastUpdateTime = 0;
    private int loadCount = 0;
    private boolean firstLoad = true;
    View backView, headerBgView;
    ImageView avatarView, moreIcon, markIcon;
    TextView nicknameView, signatureView, followNumView,
            fansNumView, zanNumView, followStateView;
    ImageView msgIcon;

    private View myProfileLayout, otherProfileLayout, followLayout, fansLayout,
            notificationLayout, reviewVideoLayout, actingVideoLayout, draftBoxLayout,
            praiseVideoLayout;

    private TextView reviewVideoNumView, actingVideoNumView, praiseVideoNumView,
            reviewVideoView, actingVideoView, praiseVideoView;

    private ProfileManager profileManager;
    private EventListener messageListener;
    private Handler handler;
    private String userId, userNickname;
    /**
     * Holds the version returned by fetchProfile in loadProfile; onDetach passes it to
     * profileManager.cancel to drop that request.
     */
    private int requestId;
    /**
     * Written by the friends request callback and shown only when ProfileHandler handles
     * MSG_FOLLOW_FANS_COUNT.
     */
    private int fansCount;
    /**
     * Written by both FriendManager callbacks and shown through the same MSG_FOLLOW_FANS_COUNT
     * message as fansCount.
     */
    private int followCount;
    /**
     * States 1 and 3 count as followed (see isFollowedState), 0 gets its own layout in
     * updateFollowButton, and any other value shows the follow button. requestFollow sets 3 on
     * success and removeFriend sets 2.
     */
    private int followState;
    /**
     * Read by the praise-video click to pass a gender flag; while it is null that flag is false.
     */
    private UserProfile userInfo;
    private int reviewVideoCount;
    private int actingVideoCount;
    /**
     * Keeps the menu that is currently open so showPopupMenu can dismiss it before building a new
     * one; the dismiss listener clears it.
     */
    private PopupMenu popupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and listener are created here, before any loading starts, because every
        // count callback posts through handler and loadData registers messageListener.
        profileManager = new ProfileManager(null);
        handler = new ProfileHandler(this);
        messageListener = new ProfileMessageListener();
        // Requires arguments to be set; a missing "userId" leaves it null, so loadProfile is
        // skipped and the two friend-count loaders skip on empty.
        userId = this.getArguments().getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setClickListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only here, after onViewCreated has bound every view, because the
        // synchronous parts of loadProfile and watchFollowState write to those views at once.
        this.loadData();
    }

    private void bindViews(View view) {
        backView = view.findViewById(R.id.back);

        headerBgView = view.findViewById(R.id.header_bg);
        moreIcon = view.findViewById(R.id.iv_title_more);
        markIcon = view.findViewById(R.id.iv_mark);

        myProfileLayout = view.findViewById(R.id.my_profile_layout);
        // Only the other-user header is shown, and the notification and draft sections are hidden
        // further down.
        myProfileLayout.setVisibility(View.GONE);
        otherProfileLayout = view.findViewById(R.id.other_profile_layout);
        otherProfileLayout.setVisibility(View.VISIBLE);

        notificationLayout = view.findViewById(R.id.notification_ll);
        notificationLayout.setVisibility(View.GONE);

        reviewVideoLayout = view.findViewById(R.id.review_video_ll);
        reviewVideoView = view.findViewById(R.id.review_video_tv);
        reviewVideoNumView = view.findViewById(R.id.review_video_num_tv);

        actingVideoLayout = view.findViewById(R.id.acting_video_ll);
        actingVideoView = view.findViewById(R.id.acting_video_tv);
        actingVideoNumView = view.findViewById(R.id.acting_video_num_tv);

        draftBoxLayout = view.findViewById(R.id.draft_box_ll);
        draftBoxLayout.setVisibility(View.GONE);

        praiseVideoLayout = view.findViewById(R.id.praise_video_ll);
        praiseVideoView = view.findViewById(R.id.praise_video_tv);
        praiseVideoNumView = view.findViewById(R.id.praise_video_num_tv);
        zanNumView = view.findViewById(R.id.tv_zan_num);

        bindProfileViews(view);
    }

    private void bindProfileViews(View view) {
        nicknameView = view.findViewById(R.id.tv_nickname);
        signatureView = view.findViewById(R.id.tv_signature);
        followNumView = view.findViewById(R.id.tv_follow_num);
        fansNumView = view.findViewById(R.id.tv_fans_num);
        followLayout = view.findViewById(R.id.ll_follow);
        fansLayout = view.findViewById(R.id.ll_fans);
        // Runs before any count has loaded, so both numbers start as 0 until a 1104 message
        // arrives.
        updateFollowFansCount();

        avatarView = view.findViewById(R.id.civ_avatar);
        followStateView = view.findViewById(R.id.tv_follow_state);
        msgIcon = view.findViewById(R.id.iv_msg);
    }

    private void setClickListeners() {
        backView.setOnClickListener(this);

        followStateView.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        msgIcon.setOnClickListener(this);

        reviewVideoLayout.setOnClickListener(this);
        actingVideoLayout.setOnClickListener(this);
        praiseVideoLayout.setOnClickListener(this);
    }

    private void loadData() {
        // Returns early without registering or requesting anything if the fragment is not
        // attached.
        if (!isAdded())
            return;
        // Registration comes first so a refresh event that arrives while the initial requests run
        // still reaches ProfileMessageListener.
        registerMessages();
        loadProfile();
        watchFollowState();
        loadReviewCounts();
        loadFriendsCount();
        loadFollowCount();
    }

    /**
     * Called twice by loadProfile: with the profile returned at once and again from the callback.
     * A null profile leaves the views unchanged.
     */
    public void showProfile(UserProfile profile) {
        if (null != profile) {
            userNickname = profile.getNickname();
            // An empty nickname falls back to the raw userId, so the title is never blank when
            // userId is set.
            if (TextUtils.isEmpty(userNickname)) {
                userNickname = userId;
            }
            nicknameView.setText(userNickname);
            String signature = profile.getSignature();
            if (!TextUtils.isEmpty(signature)) {
                signatureView.setText(signature);
            } else {
                signatureView.setText(getResources().getString(R.string.easemod_user_sg_default));
            }
            // Any profile for which isMale() is false gets the female background and her-labels.
            if (profile.isMale()) {
                headerBgView.setBackgroundResource(R.drawable.mine_male_bg);
                this.reviewVideoView.setText(R.string.his_review_video);
                this.actingVideoView.setText(R.string.his_acting_video);
                this.praiseVideoView.setText(R.string.his_praised_video);
            } else {
                headerBgView.setBackgroundResource(R.drawable.hc_mine_female_bg);
                this.reviewVideoView.setText(R.string.her_review_video);
                this.actingVideoView.setText(R.string.her_acting_video);
                this.praiseVideoView.setText(R.string.her_praised_video);
            }
            // Hidden first and shown only when verified, so a second call with an unverified
            // profile clears a mark left by an earlier call.
            markIcon.setVisibility(View.GONE);
            zanNumView.setText(String.valueOf(profile.getShareCount()));
            if (profile.isVerified()) {
                markIcon.setVisibility(View.VISIBLE);
            }
            // If the avatar load fails, Glide shows default_avatar instead.
            Glide.with(this).load(profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
        }
    }

    // 1003: 刷新视频数量, 1004: 刷新粉丝和关注数量
    private void registerMessages() {
        messageListener.register(1003);
        messageListener.register(1004);
    }

    private void loadProfile() {
        // With a null userId nothing is fetched and the header keeps its layout defaults.
        if (userId != null) {
            ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {

                @Override
                public void onProfileLoaded(UserProfile userProfile, String err) {
                    if (!isAdded())
                        return;
                    // The callback result replaces both userInfo and the displayed header; it is
                    // ignored once the fragment is detached.
                    userInfo = userProfile;
                    showProfile(userProfile);
                }

                @Override
                public void onProfileError(String err) {
                    System.out.println(err);
                }
            }, true);
            // fetchProfile also returns a result at once; its profile, possibly null, is shown
            // right away, and its version is kept for cancelling.
            userInfo = result.profile;
            requestId = result.version;
            showProfile(result.profile);
        }

    }

    private void loadReviewCounts() {
        // Updates from network or cache go through handler, so the number views are written only
        // in ProfileHandler.handleMessage.
        ProfileApi.requestRecommendCount(userId, new CacheAwareListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object, boolean fromcache) {
                if (!isAdded())
                    return;
                // A missing key reads as 0; for example {"count":5} gives review 5 and acting 0.
                reviewVideoCount = object.optInt("count", 0);
                actingVideoCount = object.optInt("count1", 0);
                // The counts are saved to AppSettings so the error path below can show the last
                // saved values.
                AppSettings.getInstance().putInt("dm_recommend_review_video_count", reviewVideoCount);
                AppSettings.getInstance().putInt("dm_recommend_acting_video_count", actingVideoCount);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_UPDATE_VIDEO_COUNTS));
                }
            }
        }, new CacheAwareErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, boolean fromcache) {
                if (!isAdded())
                    return;
                // On failure, the values last saved by the success path are reused, or 0 if none
                // were ever saved.
                reviewVideoCount = AppSettings.getInstance().getInt("dm_recommend_review_video_count", 0);
                actingVideoCount = AppSettings.getInstance().getInt("dm_recommend_acting_video_count", 0);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_UPDATE_VIDEO_COUNTS));
                }
            }
        });
    }

    private void loadFriendsCount() {
        if (!TextUtils.isEmpty(userId)) {
            // The placeholders are filled in order: empty offset and limit, the viewed userId, "1"
            // for f and 2 for t.
            String url = ApiUrls.buildUrl(ApiUrls.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", "", "", userId, "1", 2));
            RequestQueue requestQueue = RequestQueues.get(AppContext.context);
            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logInfo("gq", response.toString());

                    // The destroyed flag set in onDestroy stops a late response from posting to a
                    // torn-down fragment.
                    if (!destroyed) {
                        // 粉丝数量
                        fansCount = response.optInt("size");
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(MSG_FOLLOW_FANS_COUNT));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logInfo("gq", error.toString());
                    if (destroyed) {
                        return;
                    }
                }
            });
            // The request is tagged with the fragment's tag, and cached responses are allowed.
            request.setTag(getTag());
            request.setShouldCache(true);
            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
            requestQueue.add(request);
        }
    }

    public void loadFollowCount() {
        if (!TextUtils.isEmpty(userId)) {
            // Both callbacks receive a contact list, so the follow count is refreshed even on
            // error, from whatever list the error path supplies.
            FriendManager.fetchFriendsAsync(0L, userId, new FriendManager.FriendListener() {

                @Override
                public void onSuccess(List<FriendManager.Contact> friendManagerContacts) {
                    List<ContactItem> contactItems = ContactItem.sortedItems(friendManagerContacts);
                    // The count is the size of the list that ContactItem.sortedItems returns, not
                    // of the raw input list.
                    followCount = contactItems.size();
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(MSG_FOLLOW_FANS_COUNT));
                    }
                }

                @Override
                public void onError(List<FriendManager.Contact> friendManagerContacts) {
                    List<ContactItem> contactItems = ContactItem.sortedItems(friendManagerContacts);
                    followCount = contactItems.size();
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(MSG_FOLLOW_FANS_COUNT));
                    }
                }
            });
        }
    }

    protected void watchFollowState() {
        // queryRelation returns a state at once and may report again through the callback;
        // updateFollowButton runs for both, so the button matches the latest state.
        followState = ChatSessionManager.getInstance().queryRelation(userId, new ChatSessionManager.ResultCallback() {
            @Override
            public void onResult(int code, int state) {
                followState = state;
                updateFollowButton();
            }
        });
        updateFollowButton();
    }

    private void updateFollowButton() {
        // States 1 or 3 hide the follow button but keep its space, and show the message and more
        // icons.
        if (isFollowedState(followState)) {
            followStateView.setVisibility(View.INVISIBLE);
            msgIcon.setVisibility(View.VISIBLE);
            moreIcon.setVisibility(View.VISIBLE);
        } else if (followState == 0) {
            followStateView.setVisibility(View.INVISIBLE);
            moreIcon.setVisibility(View.GONE);
        } else {
            // Any other state, including 2 after an unfollow, shows the follow button and hides
            // the message and more icons.
            followStateView.setVisibility(View.VISIBLE);
            msgIcon.setVisibility(View.INVISIBLE);
            moreIcon.setVisibility(View.GONE);
        }
    }

    private void requestFollow() {
        // The loading dialog stays up until one of the two callbacks below dismisses it.
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setMessage(R.string.dm_progress_loading);
        loadingDialog.show();
        UserApi.addFriend(getActivity(), userId, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded())
                    return;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // After a successful follow the state becomes 3, a followed state, so the message
                // and more icons appear.
                followState = 3;
                updateFollowButton();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            }
        });
    }

    protected void removeFriend(String targetId) {
        // Without a connection only a toast is shown and no request is sent.
        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_contact_deletecontact_connecterror), Toast.LENGTH_LONG).show();
        } else {
            try {
                UserApi.removeFriend((MyApplication) getActivity().getApplication(), targetId, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded())
                            return;
                        Toast.makeText(AppContext.getContext(), getResources().getString(R.string.toast_contact_deletecontact_success), Toast.LENGTH_LONG).show();

                        // State 2 is not a followed state, so updateFollowButton shows the follow
                        // button again.
                        followState = 2;
                        updateFollowButton();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded())
                            return;
                        Toast.makeText(AppContext.getContext(), getResources().getString(R.string.toast_contact_deletecontact_failed), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                if (isAdded())
                    Toast.makeText(AppContext.getContext(), getResources().getString(R.string.toast_contact_deletecontact_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void showRemoveFriendDialog() {
        com.brivanix.kuaiya.ui.dialog.DmAlertDialog.Builder builder = new com.brivanix.kuaiya.ui.dialog.DmAlertDialog.Builder(getContext());
        builder.setMessageText(getString(R.string.comfirm_remove_friend_relation));
        builder.setPositiveButtonText(getString(R.string.dm_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The local chat conversation is deleted before removeFriend runs, whatever the
                // server later answers.
                EMChatManager.getInstance().deleteConversation(userId);
                removeFriend(userId);
            }
        });
        builder.setNegativeButtonText(getString(R.string.dm_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    // 是否为关注之后的状态
    private boolean isFollowedState(int followState) {
        // The relation states taken as following; every other value leaves the user not followed.
        return followState == 1 || followState == 3;
    }

    protected void openChat() {
        Intent i = new Intent(getContext(), ChatActivity.class);
        i.putExtra("userId", userId);
        // Starts the chat screen with request code 27; no onActivityResult handling is present
        // here.
        startActivityForResult(i, 27);
    }

    /**
     * These are the what codes posted to handler by the count loaders and handled in
     * ProfileHandler.handleMessage.
     */
    private static final int MSG_FOLLOW_FANS_COUNT = 1104, MSG_UPDATE_VIDEO_COUNTS = 1103;

    private void updateFollowFansCount() {
        // Writes nothing while the fragment is detached, so late messages do not touch views that
        // are no longer attached.
        if (isAdded()) {
            this.fansNumView.setText(String.valueOf(fansCount));
            this.followNumView.setText(String.valueOf(followCount));
        }
    }

    private void updateVideoCounts() {
        this.reviewVideoNumView.setText(String.valueOf(reviewVideoCount));
        this.actingVideoNumView.setText(String.valueOf(actingVideoCount));
    }

    protected void showPopupMenu() {
        ArrayList<ListEntry> entryList = new ArrayList<ListEntry>();
        // The menu has one entry, with action 41, which the click listener below maps to the
        // unfollow confirmation.
        entryList.add(new ListEntry(41, R.drawable.zapya_button_popmenu_dustbin, "取消关注"));

        // A menu that is still open is dismissed first, so at most one menu is shown.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupMenu(getActivity(), true);
        popupMenu.create();
        for (final ListEntry item : entryList) {
            final PopupMenuItem menuItem = new PopupMenuItem(null, item);
            popupMenu.addItem(menuItem);
            // A nonzero getCount() is used as a string resource id for the label; otherwise the
            // entry's own label text is used.
            if (item.getCount() != 0) {
                menuItem.setLabel(getString(item.getCount()));
            } else {
                menuItem.setLabel(item.getLabel().toString());
            }
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (menuItem.getAction()) {

                        case 41://取消关注
                            showRemoveFriendDialog();
                            break;
                    }
                    // The menu closes after any item click, whether or not the action matched a
                    // case.
                    popupMenu.dismiss();
                }
            });
        }
        popupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on dismiss means the isShowing check above only ever sees a
                // menu that is still live.
                popupMenu = null;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onDestroy() {
        // Marks the fragment destroyed before the listener and queued messages are dropped, so any
        // later friends-count response exits early.
        destroyed = true;
        messageListener.unregister(null);
        // Removes any count updates still queued, so handleMessage will not run for this fragment
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the profile request by the version saved in loadProfile.
        profileManager.cancel(requestId);
    }

    @Override
    public void onClick(final View view) {
        if (view == backView) {
            getActivity().onBackPressed();
        } else if (view == followStateView) {
            if (isFollowedState(followState))
                openChat();
            else
                requestFollow();
        } else if (view == moreIcon) {
            showPopupMenu();
        } else if (view == followLayout) {
            Intent i = new Intent(getContext(), DmFollowListActivity.class);
            i.putExtra("uid", userId);
            startActivity(i);
        } else if (view == fansLayout) {
            Intent i = new Intent(getContext(), DmFansListActivity.class);
            i.putExtra("uid", userId);
            startActivity(i);
        } else if (msgIcon == view) {
            if (isFollowedState(followState))
                openChat();
            else
                requestFollow();
        } else if (reviewVideoLayout == view) {
            OtherReviewActivity.start(getActivity(),userId);
        } else if (actingVideoLayout == view) {
            Intent videoList = new Intent(getContext(), UserActingActivity.class);
            videoList.putExtra("key_user_id", userId);
            videoList.putExtra("key_is_my_actings", false);
            startActivity(videoList);
        } else if (praiseVideoLayout == view) {
             // The third argument is false for another user, and the gender flag comes from the
             // loaded profile, false while none has loaded.
             PraiseActivity.start(getActivity(),userId,false,userInfo != null && userInfo.isMale());
        }
    }


    // 接收刷新数量的事件
    class ProfileMessageListener extends EventListener {
        @Override
        public void onEvent(EventMessage message) {
            super.onEvent(message);
            // The handler field is checked before a refresh is started.
            if (handler == null) {
                return;
            }
            switch (message.what) {
                case 1003:
                    // Event 1003 reloads only the review and acting counts, while 1004 below
                    // reloads the fans and follow counts.
                    loadReviewCounts();
                    break;
                case 1004:
                    // 刷新粉丝 关注数量
                    loadFriendsCount();
                    loadFollowCount();
                    break;
            }
        }
    }

    /**
     * Holds the fragment through WeakHandler and skips any message once get() yields null, then
     * sends each what code to its matching update method.
     */
    static class ProfileHandler extends WeakHandler<OtherProfileFragment> {
        public ProfileHandler(OtherProfileFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (get() == null)
                return;
            switch (msg.what) {
                case MSG_UPDATE_VIDEO_COUNTS:
                    get().updateVideoCounts();
                    break;
                case MSG_FOLLOW_FANS_COUNT:
                    get().updateFollowFansCount();
                    break;
            }
        }
    }
}
