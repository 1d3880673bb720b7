/*
 * Hosts the app's main screen: a bottom tab bar whose tabs show cached fragments, a center button
 * that fades in a record menu, and the routing of every launch intent. handleIntent runs on create
 * and on each new intent, in order: account dialogs, chat notifications, named target screens,
 * update checks, the review jump and open URIs. A main-thread handler and the destroyed flag are
 * shared by the delayed work, so posted tasks stop once the activity is torn down. Unread chat
 * alerts are shown as dialogs on resume and when a local broadcast arrives, hosted on whichever
 * app activity is in front.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.NativeLibLoader;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.data.TypedData;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.kuaiya.ui.activity.DmInstallActivity;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.activity.base.BaseFragmentActivity;
import com.brivanix.kuaiya.ui.activity.main.review.HomeFragment;
import com.brivanix.kuaiya.ui.activity.profile.ProfileFragment;
import com.brivanix.kuaiya.ui.activity.recordacting.RecordActingActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.ReviewRecordActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.CompletionListener;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.ui.dialog.WorkShareDialog;
import com.brivanix.kuaiya.ui.fgmt.SelectionCallback;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.view.tabview.TabView;
import com.brivanix.kuaiya.update.UpdateHelper;
import com.brivanix.kuaiya.update.UpdateTask;
import com.brivanix.kuaiya.update.UpdateVersionInfo;
import com.brivanix.kuaiya.util.BehaviorReporter;
import com.brivanix.kuaiya.util.BitmapCache;
import com.brivanix.kuaiya.util.FragmentUtils;
import com.brivanix.kuaiya.util.InputMethodUtils;
import com.brivanix.kuaiya.util.ListenerRegistry;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.HCNotifyMessage;
import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    public final String actingPagerKey = "acting_pager";
    private TabView homeTab;
    private FrameLayout multiTouchLayout;
    private Handler handler;
    private Toast quitToast;
    /**
     * Time of the last back press that showed the quit toast. Zero means none yet, and
     * handleBackPress then treats the next press as a first press.
     */
    private long lastBackPressTime = 0;
    private TabView actingTab;
    private TabView reviewTab;
    private TabView mineTab;
    /**
     * Time of the last accepted change to a different tab. switchTab drops such a change within
     * 200 ms of it, and handleIntent resets it to zero to force a switch through.
     */
    private long lastSwitchTime;

    private int lastTabIndex = -1;

    /**
     * Lets exitApp run its steps at most once, because getAndSet(true) returns false only for the
     * first caller. onDestroy sets it to null, after which exitApp returns at once.
     */
    private AtomicBoolean exitGuard = new AtomicBoolean(false);

    /**
     * Starts true and turns false in onCreate. onDestroy sets it back, and the layout listener and
     * the delayed upload start check it so they do nothing after teardown.
     */
    public boolean destroyed = true;

    public MainActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start time for the log line that records how long onCreate took.
        long time = System.currentTimeMillis();
        // Sets the translucent status flag on the attribute object before super.onCreate. The
        // later block sets the same flag again and applies it with setAttributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // Runs the delayed upload start, the resume-time alert scan and the broadcast-triggered
        // dialog. onDestroy clears its queue.
        handler = new Handler(Looper.getMainLooper());
        // Cleared before setup so the checks in the layout listener and in posted runnables treat
        // the activity as live from here on.
        destroyed = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        StatusBarUtils.applyStatusBarColor(this, "#ffffff");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);
        }
        // Paired with activate in onResume and unregister in onDestroy.
        ListenerRegistry.getInstance(this).register(this);
        AppSettings settings = AppSettings.getInstance();
        // Hardware acceleration is requested on API 14 and up unless the app settings turn it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !settings.isHardwareDisabled()) {
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // The receiver registered here is removed in onDestroy, and its action string must match
        // the one checked inside workSuccessReceiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter workSuccessFilter = new IntentFilter("com.brivanix.groupshare.action.work.success");
        localBroadcastManager.registerReceiver(workSuccessReceiver, workSuccessFilter);

        multiTouchLayout = (FrameLayout) findViewById(R.id.multitouch);

        fragmentManager = getSupportFragmentManager();
        // initTabs must run before handleIntent, because handleIntent can call switchTab, which
        // needs the tab views found there.
        initTabs();
        handleIntent(getIntent(), true);
        // Fires after a layout pass and first removes itself, so its body runs once. It then
        // schedules the upload manager start and starts a record session if none is active.
        multiTouchLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(destroyed) {
                    return;
                }
                // Before API 16 only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    multiTouchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    multiTouchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The upload manager starts 3000 ms after the first layout. The destroyed check
                // inside skips it if the activity is gone by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroyed){
                            UploadManager.getInstance(app);
                        }
                    }
                }, 3000);
                if(!RecordSessionManager.getInstance().isSessionActive()){
                    RecordSessionManager.getInstance().startSession();
                }
            }
        });

        Logger.logInfo("Donald", "onCreate time:" + (System.currentTimeMillis() - time) + "ms");
        // Restored state with isConflict true, written by onSaveInstanceState after the conflict
        // dialog was shown, sends the user to the login screen.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            startActivity(new Intent(this, DmLoginSnsActivity.class));
        }
        EMChatManager.getInstance().notifyConnectionChanged();
        // Native library installation runs on a background executor, off the main thread.
        ExecutorHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                NativeLibLoader.ensureInstalled(AppContext.getContext());
            }
        });
        initRecordViews();
        // The acting fragment is found or created now, before its tab is ever selected.
        ensureActingFeedsFragment();

        // Tracks currentActivity for the chat alert dialogs.
        registerActivityCallbacks();
    }


    /**
     * Registers with the Application, so currentActivity follows whichever app activity was last
     * created or resumed. onDestroy unregisters it.
     */
    private void registerActivityCallbacks() {
        getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    private void initRecordViews() {
        recordLayout = (FrameLayout) findViewById(R.id.layout_record);
        // Consumes every touch on the visible overlay, so taps on it never reach the tabs or
        // fragments beneath.
        recordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        recordActingLayout = findViewById(R.id.layout_record_acting);
        recordActingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is hidden first so it is already fading out when the record screen
                // starts.
                hideRecordMenu();
                Intent i = new Intent(MainActivity.this, RecordActingActivity.class);
                startActivity(i);
            }
        });
        recordReviewLayout = findViewById(R.id.layout_record_review);
        recordReviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecordMenu();
                Intent i = new Intent(MainActivity.this, ReviewRecordActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * During a hide animation the layout stays VISIBLE until the animation ends, so a tap on the
     * new button in that time counts as visible and hides it again.
     */
    private boolean isRecordLayoutVisible() {
        return recordLayout.getVisibility() == View.VISIBLE;
    }

    private void showRecordMenu() {
        animateRecordLayout(true);
        rotateNewIcon(true);
    }

    private void hideRecordMenu() {
        animateRecordLayout(false);
        rotateNewIcon(false);
    }

    /**
     * Fades the record overlay in or out over ANIM_DURATION. The listener sets the final
     * visibility, because an alpha animation alone leaves the view's visibility unchanged.
     */
    private void animateRecordLayout(final boolean show) {
        AlphaAnimation fadeAnim = null;
        if (show) {
            fadeAnim = new AlphaAnimation(0, 1);
        } else {
            fadeAnim = new AlphaAnimation(1, 0);
        }
        fadeAnim.setDuration(ANIM_DURATION);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start in both directions so the fade-out is drawn as well.
                // The end state then depends on show.
                recordLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        recordLayout.startAnimation(fadeAnim);
    }

    /**
     * Turns the new icon 45 degrees about its center: 0 to 45 when opening, 45 back to 0 when
     * closing. setFillAfter keeps the end angle after the animation finishes.
     */
    private void rotateNewIcon(boolean show) {
        int fromDegrees = show ? 0 : 45;
        int toDegrees = show ? 45 : 0;
        RotateAnimation animation = new RotateAnimation(fromDegrees,
                toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ANIM_DURATION);
        animation.setFillAfter(true);
        newIcon.startAnimation(animation);
    }

    private void initTabs() {
        homeTab = (TabView) findViewById(R.id.tabview_home);
        homeTab.setOnClickListener(this);
        actingTab = (TabView) findViewById(R.id.tabview_acting);
        actingTab.setOnClickListener(this);
        newLayout = (FrameLayout) findViewById(R.id.layout_new);
        newLayout.setOnClickListener(this);
        newIcon = (ImageView) findViewById(R.id.imageview_new);
        reviewTab = (TabView) findViewById(R.id.tabview_review);
        reviewTab.setOnClickListener(this);
        mineTab = (TabView) findViewById(R.id.tabview_mine);
        mineTab.setOnClickListener(this);

        // Both sides of each test are literals, so the first test is false and the second true,
        // and the activity starts on TAB_REC_FOLLOW.
        if ("oversea".equals("china")) {
            switchTab(TAB_ACTING);
        } else if ("oversea".equals("oversea")) {
            switchTab(TAB_REC_FOLLOW);
        }
    }

    @Override
    public void onClick(View v) {
        // The tabs map one-to-one onto tab ids. The center layout_new only toggles the record menu
        // and never changes currentTab.
        switch (v.getId()) {
            case R.id.tabview_home:
                switchTab(TAB_REC_FOLLOW);
                break;
            case R.id.tabview_acting:
                switchTab(TAB_ACTING);
                break;
            case R.id.tabview_review:
                switchTab(TAB_REVIEW);
                break;
            case R.id.tabview_mine:
                switchTab(TAB_MINE);
                break;
            case R.id.layout_new:
                if (isRecordLayoutVisible()) {
                    hideRecordMenu();
                } else {
                    showRecordMenu();
                }
                break;
        }
    }

    /**
     * Shows the fragment for newTab and hides the current one. Selecting the tab already shown
     * posts an event instead of switching.
     */
    private void switchTab(int newTab) {
        try {
            // A repeated tap posts TypedData code 4 to EventBus. Its extra is the inner tab name
            // on the recommend tab and the fragment class name on acting or review. The mine tab
            // posts nothing.
            if (currentTab == newTab) {
                if (shouldPostTabEvent()) {
                    TypedData typedData = new TypedData(4);
                    if (currentTab == TAB_REC_FOLLOW)
                        typedData.extra = ((VideoTabFragment) getCurrentFragment()).getCurrentTabName();
                    else
                        typedData.extra = getCurrentFragment().getClass().getSimpleName();
                    EventBus.getDefault().post(typedData);
                }
            } else {
                // ignore tab switches that come too quickly
                if (System.currentTimeMillis() - lastSwitchTime < 200) {
                    return;
                }
                lastSwitchTime = System.currentTimeMillis();

                // The outgoing fragment is told to finish its work when it implements
                // CompletionListener, then it is hidden.
                Fragment currentFragment = getCurrentFragment();
                if (currentTab != newTab && currentFragment != null) {
                    if (currentFragment instanceof CompletionListener) {
                        ((CompletionListener) currentFragment).onCompleted();
                    }
                    FragmentUtils.hideFragment(getSupportFragmentManager(), currentFragment);
                }

                // The null check covers the first call, when currentTab is still -1 and no tab
                // view is selected.
                if (getCurrentTabView() != null)
                    getCurrentTabView().setSelected(false);
                // currentTab must change before getCurrentFragment and getCurrentFragmentTag run,
                // since both read it to pick the new fragment and its tag.
                currentTab = newTab;
                getCurrentTabView().setSelected(true);
                FragmentUtils.addAndShowFragment(getSupportFragmentManager(), R.id.layout_fragments, getCurrentFragment(), getCurrentFragmentTag());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    private boolean shouldPostTabEvent() {
        return currentTab == TAB_REC_FOLLOW || currentTab == TAB_ACTING || currentTab == TAB_REVIEW;
    }

    /**
     * Returns null for TAB_NEW and for the initial -1.
     */
    private TabView getCurrentTabView() {
        TabView tabView = null;
        switch (currentTab) {
            case TAB_REC_FOLLOW:
                tabView = homeTab;
                break;
            case TAB_ACTING:
                tabView = actingTab;
                break;
            case TAB_NEW:
                break;
            case TAB_REVIEW:
                tabView = reviewTab;
                break;
            case TAB_MINE:
                tabView = mineTab;
                break;
        }
        return tabView;
    }

    /**
     * Each tab's fragment is added under a fixed tag, which lets the ensure methods find it again
     * after the activity is recreated.
     */
    private String getCurrentFragmentTag() {
        String fragmentTag = "";
        switch (currentTab) {
            case TAB_REC_FOLLOW:
                fragmentTag = recFollowTag;
                break;
            case TAB_ACTING:
                fragmentTag = actingFeedsTag;
                break;
            case TAB_REVIEW:
                fragmentTag = reviewTag;
                break;
            case TAB_MINE:
                fragmentTag = mineTag;
                break;
            case TAB_NEW:
                fragmentTag = newTag;
                break;
        }
        return fragmentTag;
    }

    /**
     * Creates the tab's fragment on first use. Returns null for TAB_NEW or when no tab has been
     * selected yet.
     */
    private Fragment getCurrentFragment() {
        Fragment fragment = null;
        switch (currentTab) {
            case TAB_REC_FOLLOW:
                ensureRecFollowFragment();
                fragment = recommendFragment;
                break;
            case TAB_ACTING:
                ensureActingFeedsFragment();
                fragment = actingFeedsFragment;
                break;
            case TAB_NEW:
                break;
            case TAB_REVIEW:
                ensureReviewFragment();
                fragment = reviewFragment;
                break;
            case TAB_MINE:
                ensureProfileFragment();
                fragment = profileFragment;
                break;
        }
        return fragment;
    }

    /**
     * Before building a new fragment, looks for one the FragmentManager restored under the tab's
     * tag. Recreation then reuses that instance instead of adding a second one.
     */
    private void ensureRecFollowFragment() {
        if (recommendFragment == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(recFollowTag);
            if (f != null) {
                recommendFragment = (VideoTabFragment) f;
            } else {
                recommendFragment = new VideoTabFragment();
            }
        }
    }

    /**
     * Builds an ActingFragment with key_acting_type 1 before the lookup, and keeps it only when no
     * fragment with the acting tag exists.
     */
    private void ensureActingFeedsFragment() {
        if (actingFeedsFragment == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(actingFeedsTag);
            Bundle bundle = new Bundle();
            bundle.putInt("key_acting_type", 1);
            ActingFragment newInstance = ActingFragment.newInstance(bundle);
            if (f != null) {
                actingFeedsFragment = (ActingFragment) f;
            } else {
                actingFeedsFragment = newInstance;
            }
        }
    }

    private void ensureReviewFragment() {
        if (reviewFragment == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(reviewTag);
            if (f != null) {
                reviewFragment = (HomeFragment) f;
            } else {
                reviewFragment = new HomeFragment();
            }
        }
    }

    private void ensureProfileFragment() {
        if (profileFragment == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(mineTag);
            if (f != null) {
                profileFragment = (ProfileFragment) f;
            } else {
                profileFragment = new ProfileFragment();
            }
        }
    }

    /**
     * Cached per-tab fragments, each null until its ensure method runs.
     */
    private ActingFragment actingFeedsFragment;
    private VideoTabFragment recommendFragment;

    private HomeFragment reviewFragment;

    private ProfileFragment profileFragment;

    private FragmentManager fragmentManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each tag must stay distinct, because fragments are looked up and added by these strings.
     */
    private final String recFollowTag = "fragment_tag_rec_follow";
    private final String actingFeedsTag = "fragment_tag_acting_feeds";
    private final String newTag = "fragment_tag_new";
    private final String reviewTag = "fragment_tag_review";
    private final String mineTag = "fragment_tag_mine";

    /**
     * A relaunch into the running activity routes the new intent with creating false. The startup
     * update check then runs only when the intent asks for checkUpgrade.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Set by activityCallbacks. showChatMessageDialog hosts its dialog on this activity when it is
     * set, instead of on the main screen.
     */
    private Activity currentActivity;

    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    };

    /**
     * Non-null while its dialog is up. handleIntent checks them so a repeated intent does not open
     * a second copy, and each OK button sets its builder back to null.
     */
    private DmAlertDialog.Builder conflictDialog;
    private DmAlertDialog.Builder userRemovedDialog;

    /**
     * Milliseconds shared by the fade and the rotation, so the overlay and the icon move together.
     */
    private final int ANIM_DURATION = 300;

    /**
     * Shows a non-cancelable notice that only OK closes, and sets conflictShown so saved state
     * records it. Errors while building are logged, not thrown.
     */
    private void showConflictDialog() {
        if (!isFinishing()) {
            try {
                if (conflictDialog == null) {
                    conflictDialog = new DmAlertDialog.Builder(this);
                }
                conflictDialog.setTitleText(getString(R.string.alertdialog_message_logout_notify));
                conflictDialog.setMessageResource(R.string.connect_conflict);

                conflictDialog
                        .setPositiveButtonResource(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                conflictDialog = null;
                            }
                        });

                conflictDialog.setCancelableFlag(false);
                conflictDialog.create().show();
                conflictShown = true;
            } catch (Exception e) {
                Logger.logError(TAG, "---------color conflictBuilder error" + e.getMessage());
            }
        }
    }

    /**
     * Logs out even when the activity is finishing and no dialog appears. The dialog's OK then
     * opens the login screen.
     */
    private void showUserRemovedDialog() {
        ((MyApplication) getApplication()).logout(null);
        if (!isFinishing()) {
            try {
                if (userRemovedDialog == null) {
                    userRemovedDialog = new DmAlertDialog.Builder(this);
                }
                userRemovedDialog.setTitleText(getString(R.string.alertdialog_message_logout_notify));
                userRemovedDialog.setMessageResource(R.string.connect_user_removed);

                userRemovedDialog
                        .setPositiveButtonResource(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                userRemovedDialog = null;
                                startActivity(new Intent(MainActivity.this, DmLoginSnsActivity.class));
                            }
                        });

                userRemovedDialog.setCancelableFlag(false);
                userRemovedDialog.create().show();
                userRemovedShown = true;
            } catch (Exception e) {
                Logger.logError(TAG, "---------userRemoveBuilder error" + e.getMessage());
            }

        }
    }

    /**
     * Handles an intent in priority order. A conflict or user-removed flag shows its dialog and
     * stops there. Chat types 70 to 72 open the message history and stop. Anything else runs every
     * later step in turn.
     */
    private void handleIntent(Intent intent, boolean creating) {
        // handle account conflict
        if (intent.getBooleanExtra("conflict", false) && conflictDialog == null) {
            showConflictDialog();
        } else if (intent.getBooleanExtra("userRemoved", false) && userRemovedDialog == null) {
            showUserRemovedDialog();
        } else {
            // Custom types 70, 71 and 72 open the message history at position 0, and none of the
            // steps after this run.
            int chatType = intent.getIntExtra("msg_custom_type", 0);
            if (chatType == 70 || chatType == 71 || chatType == 72) {
                Intent i = new Intent(this, DmChatAllHistoryActivity.class);
                i.putExtra("pos", 0);
                startActivity(i);
            } else {
                if (intent.getBooleanExtra("msg_notify", false)) {
                    // Judge whether it is a system message, if not go to the chat
                    String username = intent.getStringExtra("userId");
                    // The sender id notify opens the history at position 1. Any other sender opens
                    // ChatActivity on top with the original extras.
                    if ("notify".equals(username)) {
                        Intent i = new Intent(getApplicationContext(), DmChatAllHistoryActivity.class);
                        i.putExtra("pos", 1);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Also pass the original User intent information again
                        i.putExtras(intent.getExtras());
                        intent.getIntExtra("msg_custom_type", 0);
                        startActivity(i);
                    }
                }
                // Class names under older package paths are rewritten before comparison: a name
                // starting com.brivanix.kuaiya.activity. gets the segment act, and one starting
                // com.brivanix.kuaiya.easemod. gets es.
                String cls = intent.getStringExtra("className");
                if (cls != null && cls.startsWith("com.brivanix.kuaiya.activity.")) {
                    cls = cls.replace("com.brivanix.kuaiya.activity", "com.brivanix.kuaiya.act");
                } else if (cls != null && cls.startsWith("com.brivanix.kuaiya.easemod.")) {
                    cls = cls.replace("com.brivanix.kuaiya.easemod", "com.brivanix.kuaiya.es");
                }
                // When the name is this activity, the target is a tab: an empty pageIndex selects
                // the recommend tab, otherwise openPage receives it with the extras.
                if (cls != null && MainActivity.class.getName().equals(cls)) {
                    intent.getStringExtra("tabIndex");
                    String pageIndex = intent.getStringExtra("pageIndex");
                    if (TextUtils.isEmpty(pageIndex)) {
                        switchTab(TAB_REC_FOLLOW);
                    } else {
                        openPage(pageIndex, creating, intent.getExtras());
                    }
                } else if (ChatActivity.class.getName().equals(cls)
                        || DmChatAllHistoryActivity.class.getName().equals(cls)) {
                    // Only the screens a message notification opens are started by name: the
                    // extras come from whoever launched the app.
                    try {
                        Class<?> c = Class.forName(cls);
                        Intent i = new Intent(getApplicationContext(), c);
                        i.putExtras(intent.getExtras());
                        startActivity(i);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // When the class is missing, creating is forced true, so the startup
                        // update check below runs even on a new intent.
                        creating = true;
                    }
                }
                Context context = getApplicationContext();
                // shouldUpdateLocal stays true unless a forced update file is already on disk and
                // applicable. Example: file exists, forced is true and an update is available, so
                // the install screen opens with that path and code 4. shouldUpdateLocal becomes
                // false, and a startup without checkUpgrade then runs no UpdateTask.
                boolean shouldUpdateLocal = true;
                if (intent.getBooleanExtra("updateLocal", false)) {
                    File local = UpdateHelper.getUpdateFile(context);
                    String path = local.getAbsolutePath();
                    UpdateVersionInfo versionInfo = UpdateHelper.loadLocalUpdateInfo(context);
                    if (!local.exists() || !versionInfo.forced || !versionInfo.isUpdateAvailable(context)) {
                        shouldUpdateLocal = true;
                    } else {
                        shouldUpdateLocal = false;
                        Intent i = DmInstallActivity.createInstallIntent(path, 4);
                        startActivity(i);
                    }
                }
                // An explicit checkUpgrade extra runs the check in silent mode. A plain startup
                // runs it with silent false.
                if (intent.getBooleanExtra("checkUpgrade", false)
                        || (creating && shouldUpdateLocal)) {
                    boolean silent = false;
                    if (intent.getBooleanExtra("checkUpgrade", false)) {
                        silent = true;
                    }
                    UpdateTask update = new UpdateTask(AppContext.getContext(), silent, null);
                    update.execute();
                }
                // Marks profile tab 0 as pending. If the profile is already visible it checks
                // again at once, otherwise switching to TAB_MINE brings it up.
                boolean isJumpToReview = intent.getBooleanExtra("extra_jump_to_review", false);
                if (isJumpToReview) {
                    ensureProfileFragment();
                    if (isJumpToReview) {
                        profileFragment.setPendingTab(0);
                    }
                    if (FragmentUtils.isFragmentVisible(profileFragment)) {
                        profileFragment.scheduleReviewCheck();
                    } else {
                        // Not a tap: the guard against quick taps must not drop it.
                        lastSwitchTime = 0;
                        switchTab(TAB_MINE);
                    }
                }

                // A fixed source value in the from extra forwards all extras to the video detail
                // screen.
                String from = intent.getStringExtra("from");
                if (TextUtils.equals(from, "zapya")) {
                    Intent it = new Intent(this, VideoDetailActivity.class);
                    it.putExtras(intent.getExtras());
                    startActivity(it);
                }
                // Open URIs are handled last, after any screen started above.
                handleOpenUri(intent);
            }
        }
    }

    private void openPage(String pageIndex, boolean creating, Bundle args) {
    }

    /**
     * Returns the text after the last occurrence of param= up to the next ampersand or the end, or
     * null when absent. For uid=7&resId=9 and resId: pos 6, no ampersand after it, so end 13 and
     * substring(12, 13) gives 9.
     */
    private String getQueryParam(String query, String param) {
        int pos = query.lastIndexOf(param + "=");
        if (pos < 0) {
            return null;
        }
        int end = query.indexOf("&", pos);
        if (end < 0) {
            end = query.length();
        }
        return query.substring(pos + param.length() + 1, end);
    }

    /**
     * Acts only on URIs whose host is open. With uid and resId it asks the server about the
     * resource first. With only uid it opens that user's profile, and without uid it does nothing.
     */
    private void handleOpenUri(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null && "open".equals(uri.getHost())) {
            String query = uri.getQuery();
            if (query != null) {
                final String uid = getQueryParam(query, "uid");
                final String resId = getQueryParam(query, "resId");
                if (!TextUtils.isEmpty(uid)) {
                    if (!TextUtils.isEmpty(resId)) {
                        UserApi.getRecommendUsers(resId, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The reply arrives later, so it is ignored once the activity is
                                // destroyed. Type 0 opens video detail, type 1 opens acting play,
                                // and other types open nothing.
                                if (!isDestroyed()) {
                                    RecommendModel recommendModel = new Gson().fromJson(response.toString(), RecommendModel.class);
                                    if (recommendModel.type == 0) {
                                        VideoDetailActivity.start(MainActivity.this, resId, uid);
                                    } else if (recommendModel.type == 1) {
                                        ActingPlayActivity.start(MainActivity.this, recommendModel);
                                    }
                                }
                            }
                        }, null);
                    } else {
                        Intent profileIntent = ProfileIntents.createProfileIntent(this, uid, 0);
                        if (profileIntent != null) {
                            startActivity(profileIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set when the matching dialog is shown, then written into saved state.
     */
    public boolean conflictShown = false;
    public boolean userRemovedShown = false;

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets a recreated activity know a dialog had been shown. onCreate reads isConflict to
        // send the user to login.
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isConflict", conflictShown);
            outState.putBoolean("userRemoved", userRemovedShown);
        } catch (Exception e) {
        }

    }

    /**
     * Lets cancelPendingCallbacks clear the handler only once, whichever of exitApp or onDestroy
     * calls it first.
     */
    private boolean callbacksCleared = false;

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregistering and setting destroyed come before super.onDestroy, so posted runnables and
        // the layout listener that check destroyed stop from here.
        ListenerRegistry.getInstance(this).unregister(this);
        AppContextHolder.onDestroy(this);
        destroyed = true;
        super.onDestroy();
        Logger.logInfo("Donald", "******main activity destroyed");
        cancelPendingCallbacks();

        // Remove any remaining queued Runnables and clear references
        handler.removeCallbacksAndMessages(null);
        multiTouchLayout = null;
        // With exitGuard null, exitApp returns at once on any later back press.
        exitGuard = null;
        handler = null;
        fragmentManager = null;

        // Clear any views that might be referenced by InputMethodManager
        InputMethodUtils.clearInputMethodViews(this);

        // Removes the receiver and lifecycle callbacks registered in onCreate.
        localBroadcastManager.unregisterReceiver(workSuccessReceiver);
        getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
    }

    // activity paused
    @Override
    protected void onPause() {
        super.onPause();
        // The bitmap cache is emptied each time the activity leaves the foreground.
        BitmapCache.getInstance().clearCache();
        AppContextHolder.onPause(this);
    }

    // activity resumed
    @Override
    protected void onResume() {
        super.onResume();
        ListenerRegistry.getInstance(this).activate(this);
        AppContextHolder.onResume(this);

        // Posted so it runs after resume completes. It opens a dialog for each unread message
        // returned by getLocalMessages(13).
        handler.post(new Runnable() {
            @Override
            public void run() {
                // show piled up alerts
                for (HCNotifyMessage hcNotifyMessage : EMChatManager.getInstance().getLocalMessages(13)) {
                    if (!hcNotifyMessage.message.isRead())
                        showChatMessageDialog(hcNotifyMessage.message);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a fullscreen player, then goes to the current fragment if it
        // implements SelectionCallback. Only then does the double-press exit logic run.
        if (GSYVideoPlayer.backFromFullscreen(this)) {
            return;
        }
        Fragment f = getCurrentFragment();
        if (f instanceof SelectionCallback) {
            if (((SelectionCallback) f).onBackPressed(false)) {
                return;
            }
        }
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }


    /**
     * A first press shows the quit toast, records the time and returns true. A second press within
     * 2500 ms cancels the toast, exits and returns false, so super also runs. Presses at 10000 and
     * 11500 ms: 1500 < 2500, so exit. At 13000 ms instead: 3000 ≥ 2500, so the toast shows again.
     */
    private boolean handleBackPress() {
        boolean handled = false;
        if (System.currentTimeMillis() - lastBackPressTime < 2500 && lastBackPressTime != 0) {
            if (quitToast != null) {
                quitToast.cancel();
                quitToast = null;
            }

            // exit the program and process all clean-up operations
            exitApp();
        } else {
            quitToast = Toast.makeText(getApplicationContext(),
                    R.string.dm_main_quit, Toast.LENGTH_SHORT);
            quitToast.show();
            lastBackPressTime = System.currentTimeMillis();
            handled = true;
        }
        return handled;
    }

    /**
     * Performs a full exit: close activity, report stats, end session, and
     * cancel any pending callbacks.
     */
    private void exitApp() {
        if (exitGuard == null || exitGuard.getAndSet(true)) {
            return;
        }
        // finish comes first. The stats report and session end then run while the activity is
        // finishing.
        finish();
        reportSessionStats();
        RecordSessionManager.getInstance().endSession();
        cancelPendingCallbacks();
    }

    /**
     * Cancels all pending Handler callbacks, only the first time it is called.
     */
    private void cancelPendingCallbacks() {
        if (!callbacksCleared) {
            callbacksCleared = true;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A zero first counter zeroes the second and third before reporting. Example: counters 0, 3, 2
     * report conn 0, transfer 0, chat 0. The play value is the static tempCounter, and all
     * counters reset after the report.
     */
    private void reportSessionStats() {
        MyApplication my = (MyApplication) getApplication();
        if (my.getFirstCounter() == 0) {
            my.setThirdCounter(0);
            my.setSecondCounter(0);
        }
        BehaviorReporter.report(getApplicationContext(),
                "behavior", "conn: " + my.getFirstCounter()
                        + " ,transfer: " + my.getSecondCounter()
                        + " ,play: " + MyApplication.tempCounter
                        + " ,chat: " + my.getThirdCounter());
        my.resetCounters();
    }

    /**
     * Record menu overlay and the center button, filled in by initRecordViews and initTabs.
     */
    private FrameLayout recordLayout;
    private View recordActingLayout;
    private View recordReviewLayout;
    private FrameLayout newLayout;
    private ImageView newIcon;

    /**
     * Tab ids. TAB_NEW has no fragment and no tab view.
     */
    private static final int TAB_REC_FOLLOW = 0;
    private static final int TAB_ACTING = 1;
    private static final int TAB_NEW = 2;
    private static final int TAB_REVIEW = 3;
    private static final int TAB_MINE = 4;

    /**
     * Stays -1 until the first switchTab, so the first call always counts as a change of tab.
     */
    private int currentTab = -1;

    /**
     * Compares only the vertical position: a touch is inside when y is strictly between the view's
     * top in the window and top plus its height, or 80 px if the height is 0. With top 200 and
     * height 0, inside means 200 < y < 280. A null or non-EditText view gives false.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int top = location[1];
            int bottom = top + (v.getHeight() == 0 ? 80 : v.getHeight());
            if (event.getY() > top && event.getY() < bottom) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * On each down touch outside the search input, hides the keyboard from the focused view and
     * still delivers the touch. An exception during dispatch is swallowed and the touch is
     * reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getWindow().findViewById(R.id.search_input);
                if (isTouchOutsideEditText(v, event)) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return super.dispatchTouchEvent(event);
                }
            }
            result = super.dispatchTouchEvent(event);
        } catch (Exception e) {
        }
        return result;
    }

    private void showChatMessageDialog(EMMessage message) {
        if(!this.isFinishing()){
            // The dialog is hosted on the last created or resumed app activity, or on this one
            // when none has been recorded.
            WorkShareDialog alertBuilder = new WorkShareDialog(currentActivity == null ? this : currentActivity);
            alertBuilder.setTitle(getString(R.string.alertdialog_message_logout_notify));
            alertBuilder.bind(message);
            alertBuilder.show();
        }
    }

    private BroadcastReceiver workSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The msg extra is shown after a 1000 ms delay through the main handler.
            if (TextUtils.equals("com.brivanix.groupshare.action.work.success", intent.getAction())) {
                final EMMessage message = intent.getParcelableExtra("msg");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showChatMessageDialog(message);
                    }
                }, 1000);
            }
        }
    };
}
