/*
 * Drives the "my profile" screen: it shows the signed-in user's nickname, signature, avatar, fan
 * and follow counts, and, for presenters, a recommendation count backed by a child
 * RecommendListFragment. Lifecycle callbacks bind the views, register with LoginManager,
 * BadgeManager and EventBus, and start refresh tasks on a RefreshTimer. Network and scheduler
 * callbacks write counters into fields and then send a UiHandler message, and the handler calls
 * the matching view-update method. An edit mode lets the user pick recommendation items by id,
 * which arrive as RefreshEvents; the bottom bar deletes them through the child fragment, and
 * unregistration in onDestroyView, onDestroy and onDetach mirrors the setup.
 */
package com.brivanix.kuaiya.fgmt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.m;
import com.android.volley.toolbox.r;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.act.DmSettingActivity;
import com.brivanix.kuaiya.api.RecommendApi;
import com.brivanix.kuaiya.data.RefreshEvent;
import com.brivanix.kuaiya.es.ContactManager;
import com.brivanix.kuaiya.es.LoginManager;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFansListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmFollowListActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.activity.DmProfileEditActivity;
import com.brivanix.kuaiya.module.avatar.AvatarLoader;
import com.brivanix.kuaiya.module.badge.Badge;
import com.brivanix.kuaiya.module.badge.BadgeListener;
import com.brivanix.kuaiya.module.badge.BadgeManager;
import com.brivanix.kuaiya.module.badge.BadgeType;
import com.brivanix.kuaiya.recordtool.base.RecordFragment;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.net.NetworkUtils;
import com.brivanix.kuaiya.remote.net.UrlHelper;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.library.app.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.prefs.PrefsManager;
import com.brivanix.library.task.Task;
import com.brivanix.library.task.TaskScheduler;
import com.brivanix.library.user.UserAccount;
import com.brivanix.library.user.UserManager;
import com.brivanix.library.user.UserProfile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HCSelfFragment extends BaseFragment implements View.OnClickListener, LoginManager.ContactListener, LoginManager.LoginListener, RecordFragment {
    private final String className = getClass().getSimpleName();

    private ProfileManager profileManager;

    private View backButton;
    private View titleLayout;
    private ImageView notificationIcon;
    private ImageView settingIcon;
    private TextView cancelText;

    private View loginLayout;
    private ImageView avatar;
    private ImageView deleteIcon;
    private ImageView editIcon;
    private TextView nicknameText;
    private TextView signatureText;
    private ImageView markIcon;

    private View presenterLayout;
    private TextView workTipText;
    private TextView workCountText;

    private TextView fansCountText;
    private TextView followCountText;
    private View followLayout;
    private View fansLayout;

    private View bottomBar;
    private TextView selectCountText;

    private UserManager userManager = UserManager.getInstance();
    private UserProfile userInfo;
    private UserAccount accountInfo;

    /**
     * Set only in onDestroy; the fans request callbacks check it so a late response does not touch
     * a destroyed fragment.
     */
    private boolean destroyed = false;

    private Handler handler;
    private TaskScheduler scheduler;

    private FragmentManager fragmentManager;
    private RecommendListFragment listFragment;

    private String nickname;

    /**
     * Id returned by ProfileManager.requestProfile, kept so onDetach can cancel the pending
     * profile request.
     */
    private int profileRequestId;

    private int fansCount;
    private int followCount;
    private int recommendCount;

    /**
     * True while the user is choosing recommendation items to delete; changed only through
     * setEditMode so the matching events are always posted.
     */
    private boolean editMode = false;

    /**
     * Ids of the items picked in edit mode; toggleSelection adds or removes one id per call, so an
     * id is never stored twice.
     */
    private List<String> selectedItems = new LinkedList<>();

    /**
     * Registration id from BadgeManager.register, passed back to unregister in onDestroyView.
     */
    private String recommendRequestId;
    private BadgeManager recommendManager;
    private View badgeView;
    /**
     * Tab asked for through selectTab; a non-zero value makes onViewCreated replay the tip click
     * once the views exist.
     */
    private int tabIndex = 0;

    /**
     * Can be called before the view exists: the index is stored, and performTipClick does nothing
     * until the fragment is added, after which onViewCreated repeats it.
     */
    public void selectTab(int tabIndex) {
        this.tabIndex = tabIndex;
        performTipClick();
    }

    private void performTipClick() {
        if (!isAdded())
            return;
        // Posting with a zero delay defers the click until the current handler work finishes; the
        // null check covers a call made before bindProfileViews has found the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (workTipText != null)
                    onClick(workTipText);
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView so the profile request it tracks can outlive
        // view recreation until onDetach cancels it.
        profileManager = new ProfileManager(null);
        recommendManager = BadgeManager.getInstance();
        handler = new UiHandler(this);
        scheduler = new RefreshTimer();
        // Paired with the unregister in onDestroy, so events still reach the fragment while its
        // view is being rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hc_self_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindListeners();
        // Only a non-default tab needs the replayed click; tab 0 is the layout's initial state.
        if (tabIndex != 0)
            performTipClick();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so every view refreshAll touches has already been bound.
        refreshAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        // Type 100 carries one item id to toggle; type 1 means the list changed, so the count is
        // reloaded and the selection is emptied, with toggleSelection(null) resetting the delete
        // label to its empty form.
        switch (event.type) {
            case 100:
                toggleSelection((String) event.data);
                break;
            case 1:
                loadRecommendCount();
                selectedItems.clear();
                toggleSelection(null);
                break;
            default:
                break;
        }
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.back);
        titleLayout = view.findViewById(R.id.ll_title);
        // When the fragment is tagged "activity" it sits alone in an activity and shows a back
        // button; INVISIBLE keeps the title row's space so the layout does not shift.
        if (!"activity".equals(getTag())) {
            backButton.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.INVISIBLE);
        }

        notificationIcon = (ImageView) view.findViewById(R.id.iv_title_notifation);
        settingIcon = (ImageView) view.findViewById(R.id.iv_title_setting);
        editIcon = (ImageView) view.findViewById(R.id.iv_title_edit);
        frameContainer = view.findViewById(R.id.frame_container);
        headerView = view.findViewById(R.id.scrolling_header);
        headerBg = view.findViewById(R.id.header_bg);

        bindProfileViews(view);
        bottomBar = view.findViewById(R.id.ll_bottom_bar);
        bottomBar.setOnClickListener(this);
        selectCountText = (TextView) view.findViewById(R.id.select_count);
        badgeView = view.findViewById(R.id.badge);
        // A new RecommendListFragment is added on every view creation; commitAllowingStateLoss
        // lets the commit go through even if state has already been saved.
        listFragment = new RecommendListFragment();
        fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.frame_container, listFragment);
        ft.show(listFragment);
        ft.commitAllowingStateLoss();
    }

    private void bindProfileViews(View view) {
        loginLayout = view.findViewById(R.id.rl_login);
        nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
        signatureText = (TextView) view.findViewById(R.id.tv_signature);
        followCountText = (TextView) view.findViewById(R.id.tv_follow);
        fansCountText = (TextView) view.findViewById(R.id.tv_fans);
        followLayout = view.findViewById(R.id.ll_follow);
        fansLayout = view.findViewById(R.id.ll_fans);
        // Runs as soon as both count views are found, so they show the current fansCount and
        // followCount (0 on first creation) before any request returns.
        updateCounts();

        avatar = (ImageView) view.findViewById(R.id.civ_avatar);
        markIcon = (ImageView) view.findViewById(R.id.iv_mark);
        presenterLayout = view.findViewById(R.id.ll_presenter);
        workTipText = (TextView) view.findViewById(R.id.tv_work_tip);
        workCountText = (TextView) view.findViewById(R.id.tv_work_count);
        deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
        cancelText = (TextView) view.findViewById(R.id.tv_cancel);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        notificationIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);

        loginLayout.setOnClickListener(this);
        avatar.setOnClickListener(this);

        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);

        workTipText.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        // Two badge types are registered, each with a second value of 0; the returned id is stored
        // so the same registration can be removed later.
        List<BadgeType> repeats = new ArrayList<>();
        repeats.add(new BadgeType(6, 0));
        repeats.add(new BadgeType(10, 0));
        recommendRequestId = recommendManager.register(repeats, recommendListener);
    }

    private void refreshAll() {
        if (!isAdded())
            return;
        // The casts pick the addListener overload for each listener interface this fragment
        // implements.
        LoginManager.getInstance(AppContext.getContext()).addListener((LoginManager.ContactListener) this);
        LoginManager.getInstance(AppContext.getContext()).addListener((LoginManager.LoginListener) this);
        // refreshProfile must run first: it assigns userInfo and accountInfo, which
        // refreshLoginState and loadProfile read, and for guests refreshLoginState then overwrites
        // the signature set here.
        refreshProfile();
        refreshLoginState();
        scheduleRefresh();
        loadProfile();
    }

    /**
     * Shows the current user's profile.
     */
    private void refreshProfile() {
        userInfo = userManager.getProfile();
        accountInfo = userManager.getAccount();
        if (userInfo != null) {
            nickname = userInfo.getNickname();
            // Falls back to the account's userId when the profile has no nickname, so the name
            // line is only blank when both are empty.
            if (TextUtils.isEmpty(nickname) && accountInfo != null && !TextUtils.isEmpty(accountInfo.userId)) {
                nickname = accountInfo.userId;
            }
            nicknameText.setText(nickname);
            String signatureContent = userInfo.getSignature();
            if (!TextUtils.isEmpty(signatureContent)) {
                signatureText.setText(signatureContent);
            } else {
                signatureText.setText(getResources().getString(R.string.easemod_user_sg_default));
            }
            if (userInfo.isVerified()) {
                markIcon.setVisibility(View.VISIBLE);
            } else {
                markIcon.setVisibility(View.GONE);
            }
            // Both the scrolling header and the background behind it get the same drawable so they
            // match; any profile not marked male gets the female background.
            if (userInfo.isMale()) {
                headerView.setBackgroundResource(R.drawable.hc_mine_male_bg);
                headerBg.setBackgroundResource(R.drawable.hc_mine_male_bg);
            } else {
                headerView.setBackgroundResource(R.drawable.hc_mine_female_bg);
                headerBg.setBackgroundResource(R.drawable.hc_mine_female_bg);
            }
            showPresenterLayout(userInfo.isPresenter());
        }
    }

    /**
     * Shows or hides the profile views depending on the login state.
     */
    private void refreshLoginState() {
        UserAccount account = userManager.getAccount();
        // Only a non-guest with an account sees the edit icon, counts and list; otherwise the
        // views are hidden with INVISIBLE, apart from the presenter row, which is GONE.
        if (!UserManager.getInstance().isGuest() && account != null) {
            editIcon.setVisibility(View.VISIBLE);
            nicknameText.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.VISIBLE);
            fansLayout.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.VISIBLE);
            showPresenterLayout(userInfo.isPresenter());
        } else {
            signatureText.setText(R.string.dm_login_text);
            editIcon.setVisibility(View.INVISIBLE);
            nicknameText.setVisibility(View.INVISIBLE);
            fansLayout.setVisibility(View.INVISIBLE);
            followLayout.setVisibility(View.INVISIBLE);
            presenterLayout.setVisibility(View.GONE);
            frameContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests a fresh avatar each time the fragment resumes, using the same 1000 argument as
        // scheduleRefresh.
        scheduler.schedule(REFRESH_AVATAR, 1000);
    }

    /**
     * Task ids handled by RefreshTimer.onTask; they are distinct from the UiHandler message ids.
     */
    private final static int REFRESH_AVATAR = 1001;
    private final static int REFRESH_RECOMMEND = 1003;
    private final static int REFRESH_FANS = 1004;

    private void scheduleRefresh() {
        scheduler.schedule(REFRESH_AVATAR, 1000);
        // Guests only get the avatar task; the recommendation and fan refreshes need a real
        // account.
        if (!UserManager.getInstance().isGuest()) {
            scheduler.schedule(REFRESH_RECOMMEND);
            scheduler.schedule(REFRESH_FANS);
        }
    }

    /**
     * refresh user profile
     */
    private void loadProfile() {
        // Without an account there is no userId to ask the server about.
        if (accountInfo == null)
            return;

        // load server data
        profileRequestId = profileManager.requestProfile(accountInfo.userId, new ProfileManager.ProfileCallback() {

            @Override
            public void onProfileLoaded(UserProfile userInfo, String userId) {
                // The loaded profile is handed to UserManager and the views are not updated here;
                // they show it on the next refreshProfile call.
                if (!isAdded())
                    return;
                userManager.setProfile(userInfo);
            }

            @Override
            public void onError(String message) {
                System.out.println(message);
            }
        }, true).requestId;
    }

    public void loadRecommendCount() {
        // Only presenters show a recommendation count, so nothing is requested for anyone else.
        if (userInfo == null || !userInfo.isPresenter())
            return;
        // ensureLoggedIn(false) returns false for a guest without opening the login screen, so the
        // count is simply reset to 0 and redrawn.
        if (!ensureLoggedIn(false)) {
            recommendCount = 0;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_RECOMMEND_COUNT));
            }
        } else {
            RecommendApi.getRecommendCount(accountInfo.userId, new com.android.volley.i.b<JSONObject>() {

                @Override
                public void a(JSONObject jsonObject, boolean isFromCache) {
                    if (!isAdded())
                        return;
                    // The response gives the count under "count" and an id under "cau" that is
                    // passed to the list fragment; both default to 0 when missing.
                    int count = jsonObject.optInt("count", 0);
                    int maxId = jsonObject.optInt("cau", 0);
                    listFragment.setMaxId(maxId);
                    recommendCount = count;
                    // The count is cached under "dm_recommend_count" so the error path below can
                    // show the last known value instead of 0.
                    PrefsManager.getInstance().putInt("dm_recommend_count", count);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_RECOMMEND_COUNT));
                    }
                }
            }, new com.android.volley.i.a() {

                @Override
                public void a(VolleyError arg0, boolean arg1) {
                    if (!isAdded())
                        return;
                    // On failure the cached count is reused; with nothing cached it falls back to
                    // 0.
                    recommendCount = PrefsManager.getInstance().getInt("dm_recommend_count", 0);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_RECOMMEND_COUNT));
                    }
                }
            });
        }
    }


    private void loadFansCount(String uid) {
        // With no uid given, as from RefreshTimer, the signed-in account's id is used, and without
        // an account nothing is requested.
        if (TextUtils.isEmpty(uid)) {
            UserAccount account = UserManager.getInstance().getAccount();
            if (account == null)
                return;
            uid = account.userId;
        }

        // Offset and limit are filled with empty strings and the remaining query values are fixed,
        // so only uid varies between calls.
        String url = UrlHelper.getUrl(UrlHelper.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d",
                "", "", uid, "1", Integer.valueOf(2)));
        com.android.volley.h queue = r.a(AppContext.context);
        m request = new m(url, null, new com.android.volley.i.d<JSONObject>() {

            @Override
            public void a(JSONObject t) {

                Logger.debug("gq", t.toString());
                if (destroyed)
                    return;
                // The fans count comes from the "size" field; optInt yields 0 when it is absent,
                // and the error path also resets it to 0.
                fansCount = t.optInt("size");
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_COUNTS));
                }
            }
        }, new com.android.volley.i.c() {

            @Override
            public void a(VolleyError error) {
                Logger.debug("gq", error.toString());
                if (destroyed)
                    return;
                fansCount = 0;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_COUNTS));
                }
            }
        });
        // The request is tagged with this fragment's tag and sent with the headers from
        // NetworkUtils.getHeaders.
        request.a((Object) getTag());
        request.a(true);
        request.a(NetworkUtils.getHeaders(AppContext.context));
        queue.a(request);
    }

    public void loadFollowCount() {
        // Counted locally from ContactManager's follow list, so unlike fans it needs no request.
        followCount = ContactManager.getInstance().getFollows().size();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_COUNTS));
        }
    }

    /**
     * UI refresh method
     */
    private void updateCounts() {
        fansCountText.setText(String.valueOf(fansCount));
        followCountText.setText(String.valueOf(followCount));
    }


    private void updateRecommendCount() {
        if (!isAdded())
            return;
        workTipText.setText(R.string.new_profile_recommend_count);
        workCountText.setText(String.valueOf(recommendCount));
        // With no recommendations there is nothing to delete, so the delete icon that enters edit
        // mode is disabled.
        if (recommendCount == 0) {
            deleteIcon.setEnabled(false);
        } else {
            deleteIcon.setEnabled(true);
        }
    }

    /**
     * 更新个人信息区域的显示
     */
    private void showPresenterLayout(boolean isYanShuo) {
        presenterLayout.setVisibility(isYanShuo ? View.VISIBLE : View.GONE);
    }

    private View frameContainer;
    private View headerView;
    private View headerBg;

    /**
     * Does nothing if the mode is unchanged, so repeated taps post no duplicate events. Entering
     * posts RefreshEvent(10) with data true, leaving posts it with false and then
     * RefreshEvent(11); the selection is cleared either way.
     */
    private void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            RefreshEvent bus = new RefreshEvent(10);
            bus.data = this.editMode;
            EventBus.getDefault().post(bus);
            selectedItems.clear();
            if (this.editMode) {
                bottomBar.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.VISIBLE);
                toggleSelection(null);
            } else {
                bottomBar.setVisibility(View.GONE);
                cancelText.setVisibility(View.GONE);
                EventBus.getDefault().post(new RefreshEvent(11));
            }
        }
    }

    /**
     * A null or empty id only redraws the label. For example, after ids "a" and "b" are added the
     * label reads the delete string followed by "(2)" in the highlight colour; removing both
     * returns it to the plain string in the faded colour.
     */
    private void toggleSelection(String id) {
        if (!TextUtils.isEmpty(id)) {
            if (selectedItems.contains(id)) {
                selectedItems.remove(id);
            } else {
                selectedItems.add(id);
            }
        }
        if (selectedItems.isEmpty()) {
            selectCountText.setText(getString(R.string.menu_delete));
            selectCountText.setTextColor(Color.parseColor("#66080B1E"));
        } else {
            selectCountText.setTextColor(Color.parseColor("#EF2368"));
            selectCountText.setText(getString(R.string.menu_delete) + "(" + selectedItems.size() + ")");
        }
    }

    public void setAvatar(Bitmap bFrame) {
        avatar.setImageBitmap(bFrame);
    }

    private void openLogin() {
        Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
        intent.putExtra("login", true);
        startActivity(intent);

    }

    /**
     * The local flag holds isGuest(), so the result is true for a signed-in user; a guest gets
     * false and, when showLogin is set, is also sent to the login screen with the "isFinish"
     * extra, which openLogin does not add.
     */
    public boolean ensureLoggedIn(boolean showLogin) {
        boolean logged = UserManager.getInstance().isGuest();
        if (logged && showLogin) {
            Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            intent.putExtra("isFinish", true);
            startActivity(intent);
        }
        return !logged;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored. After a profile edit the text views are
        // refreshed at once and the avatar through the scheduler.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    scheduler.schedule(REFRESH_AVATAR, 1000);
                    break;
                case REQUEST_EDIT_PROFILE:
                    refreshProfile();
                    scheduler.schedule(REFRESH_AVATAR, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    private BadgeListener recommendListener = new BadgeListener() {

        @Override
        public void onBadgeChanged(Badge repeat) {
            // The badge dot shows for any positive count; INVISIBLE rather than GONE keeps its
            // space in the layout.
            if (repeat.count > 0) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    };
    private static final int REQUEST_LOGIN = 1000;
    private static final int REQUEST_EDIT_PROFILE = 1002;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoginManager.getInstance(AppContext.getContext()).removeListener((LoginManager.ContactListener) this);
        LoginManager.getInstance(AppContext.getContext()).removeListener((LoginManager.LoginListener) this);

        // Uses the id stored in bindListeners; bindListeners registers again on the next view
        // creation, so each view gets one registration.
        recommendManager.unregister(recommendRequestId, recommendListener);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Drops pending refresh tasks and queued UI messages before the fragment goes away, so no
        // update runs after destroy.
        scheduler.removeAll((Object) null);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels by the last stored request id, so a profile response that arrives after detach
        // is not delivered.
        profileManager.cancel(profileRequestId);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            getActivity().onBackPressed();
        } else if (v == loginLayout) {
            // A tap on the login area or avatar only does something for guests; signed-in users
            // edit their profile through the edit icon.
            if (UserManager.getInstance().isGuest()) {
                openLogin();
            }
        } else if (v == avatar) {
            if (UserManager.getInstance().isGuest()) {
                openLogin();
            }
        } else if (v == deleteIcon) {
            setEditMode(true);
        } else if (v == editIcon) {
            startActivityForResult(new Intent(AppContext.getContext(), DmProfileEditActivity.class),
                    REQUEST_EDIT_PROFILE);
        } else if (v == cancelText) {
            setEditMode(false);
        } else if (v == settingIcon) {
            startActivity(new Intent(getContext(), DmSettingActivity.class));
        } else if (v == notificationIcon) {
            startActivity(new Intent(getContext(), DmChatAllHistoryActivity.class));
        } else if (v == bottomBar) {
            // The child fragment deletes its selected items first, then edit mode is left, which
            // clears selectedItems and posts the exit events.
            listFragment.deleteSelected();
            setEditMode(false);
        } else if (v == fansLayout) {
            startActivity(new Intent(getContext(), DmFansListActivity.class));
        } else if (v == followLayout) {
            startActivity(new Intent(getContext(), DmFollowListActivity.class));
        }

    }

    /**
     * Keeps its fragment through WeakHandler, so getOwner() can return null once the fragment is
     * gone and queued messages are then dropped.
     */
    static class UiHandler extends WeakHandler<HCSelfFragment> {
        private static final int MSG_UPDATE_RECOMMEND_COUNT = 1103;
        private static final int MSG_UPDATE_COUNTS = 1104;
        public static final int MSG_UPDATE_AVATAR = 1101;

        public UiHandler(HCSelfFragment map) {
            super(map);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getOwner() != null) {
                switch (msg.what) {
                    case MSG_UPDATE_RECOMMEND_COUNT:
                        getOwner().updateRecommendCount();
                        break;
                    case MSG_UPDATE_AVATAR:
                        Bitmap bFrame = (Bitmap) msg.obj;
                        // A null bitmap from AvatarLoader leaves the current avatar in place.
                        if (bFrame != null) {
                            getOwner().setAvatar(bFrame);
                        }
                        break;
                    case MSG_UPDATE_COUNTS:
                        // Falls through to default, which only breaks.
                        getOwner().updateCounts();
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onContactsChanged() {
        // Guests have no follow list to count, so contact changes are ignored for them.
        if (!UserManager.getInstance().isGuest()) {
            loadFollowCount();
        }
    }

    @Override
    public void onLoggedOut() {
        if (!isAdded())
            return;
        // Counts are reset before refreshAll so the views show 0 at once instead of the signed-out
        // user's last numbers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fansCount = 0;
                followCount = 0;
                updateCounts();
                refreshAll();
            }
        });
    }

    @Override
    public void onLoginChanged(boolean isOnline) {
        if (!isAdded())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
        // The child list is refreshed right away, while refreshAll waits in the handler queue
        // until the posted Runnable runs.
        listFragment.refresh();
    }

    @Override
    public void onRecordStateChanged() {

    }

    /**
     * Inner class, so it reads the fragment's handler and loaders directly; each case only starts
     * work or sends a UiHandler message, and views are updated in UiHandler.
     */
    class RefreshTimer extends TaskScheduler {
        @Override
        public void onTask(Task task) {
            super.onTask(task);
            if (handler == null)
                return;
            switch (task.id) {
                case REFRESH_AVATAR:
                    // The bitmap travels as the message obj, so UiHandler gets the avatar without
                    // the task touching the ImageView.
                    Bitmap bFrame = AvatarLoader.loadAvatar();
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(UiHandler.MSG_UPDATE_AVATAR, bFrame));
                    }
                    break;
                case REFRESH_RECOMMEND:
                    loadRecommendCount();
                    break;
                case REFRESH_FANS:
                    // Passing null makes loadFansCount look up the signed-in account's id itself.
                    loadFansCount(null);
                    loadFollowCount();
                    break;
            }
        }
    }

}
