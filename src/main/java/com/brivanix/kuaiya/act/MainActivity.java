/*
 * Hosts the four-page home screen, a ViewPager of MainPagerAdapter fragments bound to a bottom
 * NavigationTabBar, opening on page 1. onCreate builds the pager and tab bar and then passes the
 * launch intent to handleIntent, which onNewIntent also calls. handleIntent turns extras and an
 * "open" data URI into dialogs, page switches, upgrade checks or launches of other screens. A
 * main-looper Handler carries delayed work such as the remote sync and message dialogs; the
 * destroyed flag guards that work and onDestroy clears it. A back press goes first to full-screen
 * video, then to the current fragment, then to a two-press exit confirmation.
 */
package com.brivanix.kuaiya.act;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.AudioInitializer;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.adpt.MainPagerAdapter;
import com.brivanix.kuaiya.app.AppStateManager;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.data.RefreshEvent;
import com.brivanix.kuaiya.dialog.DmAlertDialog;
import com.brivanix.kuaiya.dialog.MessageDialog;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmChatAllHistoryActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.util.ProfileIntentBuilder;
import com.brivanix.kuaiya.fgmt.BackHandleFragment;
import com.brivanix.kuaiya.fgmt.FragmentCallback;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.recordtool.base.RecordFragment;
import com.brivanix.kuaiya.remote.manager.RemoteSyncManager;
import com.brivanix.kuaiya.ui.StatusBarHelper;
import com.brivanix.kuaiya.update.UpdateFileUtil;
import com.brivanix.kuaiya.update.UpdateVersionInfo;
import com.brivanix.kuaiya.update.UpgradeCheckTask;
import com.brivanix.kuaiya.util.ActivityLeakCleaner;
import com.brivanix.kuaiya.util.ActivityTracker;
import com.brivanix.kuaiya.util.EventReporter;
import com.brivanix.kuaiya.util.PageStateManager;
import com.brivanix.library.app.AppContext;
import com.brivanix.library.config.DmConfig;
import com.brivanix.library.log.DmLog;
import com.brivanix.library.thread.ThreadPools;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.HCNotifyMessage;

import devlight.io.library.ntb.NavigationTabBar;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseActivity2 implements FragmentCallback {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Pager indexes, which follow the order in which createTabs adds the tabs (record, home,
     * latest, me).
     */
    private static final int ME_PAGE = 3;
    private static final int VIDEO_PAGE = 1;
    private static final int MESSAGE_PAGE = 2 ;
    private FrameLayout multiTouchLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    private NavigationTabBar tabBar;

    private FragmentManager fragmentManager;
    /**
     * Time of the press that last showed the exit toast; 0 means no press yet, and confirmExit
     * treats that as a first press.
     */
    private long lastBackPressTime = 0;
    private Toast exitToast;
    /**
     * Page index last accepted by onPageChanged; -1 until the first call, so the first reported
     * page always counts as a change.
     */
    private int currentItem = -1;
    /**
     * Flipped once by exitApp so that its shutdown steps run at most one time; once onDestroy sets
     * it to null, exitApp does nothing.
     */
    private AtomicBoolean exiting = new AtomicBoolean(false);
    private Handler handler;
    /**
     * Starts true, becomes false at the top of onCreate and true again in onDestroy; the layout
     * listener and posted runnables check it before acting.
     */
    public boolean destroyed = true;
    /**
     * Page that last received onPageShown, so selecting the page that is already shown does not
     * notify its fragment again.
     */
    private int lastPage;

    /**
     * Saved under "isConflict" in onSaveInstanceState; after recreation onCreate reads that key
     * and opens the login screen.
     */
    public boolean conflictShown = false;
    /**
     * Stays non-null while the conflict dialog is open, and handleIntent uses that to avoid
     * stacking a second dialog; the OK button clears it.
     */
    private DmAlertDialog.Builder conflictDialogBuilder;

    /**
     * Saved under "userRemoved" in onSaveInstanceState.
     */
    public boolean userRemovedShown = false;
    private DmAlertDialog.Builder userRemovedDialogBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        // Sets the translucent status flag directly on the window attributes before the content
        // view exists; the block after initTabBar sets the same flag again and applies it with
        // setAttributes.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // Bound to the main looper, so every runnable posted here runs on the UI thread and may
        // touch views.
        handler = new Handler(Looper.getMainLooper());
        destroyed = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        StatusBarHelper.setStatusBarColor(this, "#ffffff");
        ActivityTracker.getInstance((Context) this).onActivityCreated(this);
        DmConfig config = DmConfig.getInstance();
        if (Build.VERSION.SDK_INT >= 14) {
            // Hardware acceleration is turned on unless DmConfig disables it.
            if (!config.isHardwareAccelerationDisabled()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
        // The action string must match the one checked in workSuccessReceiver.onReceive; onDestroy
        // unregisters this receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter localIntentFilter = new IntentFilter("com.brivanix.groupshare.action.work.success");
        localBroadcastManager.registerReceiver(workSuccessReceiver,localIntentFilter);
        multiTouchLayout = (FrameLayout) findViewById(R.id.multitouch);
        fragmentManager = getSupportFragmentManager();
        // initViewPager must run before initTabBar, because the tab bar binds to the viewPager
        // field.
        initViewPager();
        initTabBar();
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(params);
        }


        // Runs after the pager exists because it may switch pages; create=true lets an automatic
        // upgrade check run.
        handleIntent(getIntent(), true);
        // One-shot listener: on the first layout pass it removes itself, schedules a remote sync 3
        // seconds later and marks the app started if that has not happened yet.
        multiTouchLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!destroyed) {

                    // Below API 16 only the older method name removeGlobalOnLayoutListener exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        multiTouchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        multiTouchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity may be destroyed during the
                            // 3-second delay.
                            if (!destroyed)
                                RemoteSyncManager.sync(pageTag);
                        }
                    }, 3000);
                    if (!AppStateManager.getInstance().isStarted()) {
                        AppStateManager.getInstance().markStarted();
                    }
                }
            }
        });
        DmLog.info("Morgan", "onCreate time:" + (System.currentTimeMillis() - start) + "ms");
        // When a conflict dialog had been shown before recreation, the login screen opens instead
        // of the dialog showing again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            startActivity(new Intent(MainActivity.this, DmLoginSnsActivity.class));
        }
        EMChatManager.getInstance().notifyConnectionChanged();
        // Audio setup runs on a background pool so that it does not lengthen onCreate.
        ThreadPools.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                AudioInitializer.initialize(AppContext.get());
            }
        });
    }


    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With four pages and a limit of 4, every page's fragment stays attached, so switching
        // tabs never rebuilds a page.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new MainPagerAdapter(fragmentManager, this);
        viewPager.setAdapter(pagerAdapter);
        // Page 1 is the start page, and lastPage matches it so that the listener does not call
        // onPageShown for the initial page.
        viewPager.setCurrentItem(1);
        lastPage = 1;
    }

    /**
     * 初始化底部Tab，利用NavigationTabBar插件实现
     */
    private void initTabBar() {
        tabBar = (NavigationTabBar) findViewById(R.id.tabbar);
        tabBar.setModels(createTabs());
        tabBar.a(viewPager, 1);
        tabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only a real page change notifies the fragment; each pager fragment is cast to
                // RecordFragment, so the adapter has to return that type at every position.
                if (lastPage != position) {
                    RecordFragment fragment = (RecordFragment) pagerAdapter.getFragment(position);

                    fragment.onPageShown();
                    lastPage = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabBar.setOnTabbarClickListener(new NavigationTabBar.c() {
            @Override
            public void onClick(int index) {

            }

            @Override
            public void a(int index) {
                // Posts RefreshEvent(4) only for indexes VIDEO_PAGE and MESSAGE_PAGE; any other
                // index does nothing.
                if (index == VIDEO_PAGE || index == MESSAGE_PAGE) {
                    RefreshEvent event = new RefreshEvent(4);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * 创建Tab
     */
     private ArrayList<NavigationTabBar.a> createTabs() {
        // The list order gives each tab its index, and the page constants and the adapter's page
        // order depend on it.
        ArrayList<NavigationTabBar.a> models = new ArrayList<>();
         models.add(createTab(R.drawable.tabbar_icon_transcribe_nor,R.drawable.tabbar_icon_transcribe_sel,R.string.record));
         models.add(createTab(R.drawable.tabbar_icon_home_nor,R.drawable.tabbar_icon_home_sel,R.string.dm_tab_home));
         models.add(createTab(R.drawable.tabbar_icon_find_nor,R.drawable.tabbar_icon_find_sel,R.string.leya_latest));
         models.add(createTab(R.drawable.tabbar_icon_user_nor,R.drawable.tabbar_icon_user_sel,R.string.leya_tab_me));
        return models;
    }
    /**
     * 创建Tab
     *
     * @param unselectedIconId 未选中的图标资源id
     * @param selectedIconId 选中的图标资源id
     * @param titleResId       标题资源id
     */
    private NavigationTabBar.a createTab(int unselectedIconId, int selectedIconId, int titleResId) {
        // Decodes both icon bitmaps from resources on each call; the color "#00ffffff" has zero
        // alpha, so it is fully transparent.
        return new NavigationTabBar.a.a_2(
                BitmapFactory.decodeResource(getResources(), unselectedIconId),
                Color.parseColor("#00ffffff"))
                .a(BitmapFactory.decodeResource(getResources(), selectedIconId))
                .a(getString(titleResId))
                .a();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // create=false, so a new intent triggers an upgrade check only through its "checkUpgrade"
        // extra.
        handleIntent(intent, false);
    }

    /**
     * show the conflict dialog
     */
    private void showConflictDialog() {
        // Shows nothing while finishing; any failure while building or showing the dialog is
        // logged and swallowed, and then conflictShown stays unchanged.
        if (!isFinishing()) {
            try {
                if (conflictDialogBuilder == null) {
                    conflictDialogBuilder = new DmAlertDialog.Builder(this);
                }
                conflictDialogBuilder.setTitle(getString(R.string.alertdialog_message_logout_notify));
                conflictDialogBuilder.setMessage(R.string.connect_conflict);
                // Clearing the builder on OK lets a later conflict intent show the dialog again;
                // because the dialog is not cancelable, OK is the only way to close it.
                conflictDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        conflictDialogBuilder = null;
                    }
                });
                conflictDialogBuilder.setCancelable(false);
                conflictDialogBuilder.create().show();
                conflictShown = true;
            } catch (Exception e) {
                DmLog.error(TAG, "---------color conflictBuilder error" + e.getMessage());
            }
        }
    }

    private void showMessageDialog(EMMessage message) {
        // A new dialog is built on every call, so each unread message gets a dialog of its own.
        if (!isFinishing()) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.alertdialog_message_logout_notify));
            dialog.bindMessage(message);
            dialog.show();
        }
    }

    /**
     * show the dialog when user removed
     */
    private void showUserRemovedDialog() {
        ((MyApplication) getApplication()).setUserProfile(null);
        // The user profile is cleared first, even when the activity is finishing and no dialog
        // appears.
        if (!isFinishing()) {
            try {
                if (userRemovedDialogBuilder == null) {
                    userRemovedDialogBuilder = new DmAlertDialog.Builder(this);
                }
                userRemovedDialogBuilder.setTitle(getString(R.string.alertdialog_message_logout_notify));
                userRemovedDialogBuilder.setMessage(R.string.connect_user_removed);
                // OK clears the builder and opens the login screen.
                userRemovedDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        userRemovedDialogBuilder = null;
                        startActivity(new Intent(MainActivity.this, DmLoginSnsActivity.class));
                    }
                });
                userRemovedDialogBuilder.setCancelable(false);
                userRemovedDialogBuilder.create().show();
                userRemovedShown = true;
            } catch (Exception e) {
                DmLog.error(TAG, "---------userRemoveBuilder error" + e.getMessage());
            }
        }
    }

    /**
     * handle intent
     */
    private void handleIntent(Intent intent, boolean create) {
        // Conflict is checked first, then user removal, then all other routing; when a flag is set
        // but its builder already exists, the check falls through to the next branch instead of
        // stopping.
        if (intent.getBooleanExtra("conflict", false) && conflictDialogBuilder == null) {
            showConflictDialog();
        } else if (intent.getBooleanExtra("userRemoved", false) && userRemovedDialogBuilder == null) {
            showUserRemovedDialog();
        } else {
            int msgType = intent.getIntExtra("msg_custom_type",0);
            // Custom types 70, 71 and 72 open the history screen at pos 0 and return early,
            // skipping every later step including the upgrade check and URI handling.
            if (msgType == 70 || msgType == 71 || msgType == 72) {
                Intent historyIntent = new Intent(this, DmChatAllHistoryActivity.class);
                historyIntent.putExtra("pos", 0);
                startActivity(historyIntent);
                return;
            }
            // The userId "notify" opens history at pos 1; any other value opens ChatActivity with
            // all extras and CLEAR_TOP. Processing then continues below.
            if (intent.getBooleanExtra("msg_notify", false)) {
                if ("notify".equals(intent.getStringExtra("userId"))) {
                    Intent historyIntent = new Intent(getApplicationContext(), DmChatAllHistoryActivity.class);
                    historyIntent.putExtra("pos", 1);
                    startActivity(historyIntent);
                } else {
                    Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    chatIntent.putExtras(intent.getExtras());
                    intent.getIntExtra("msg_custom_type", 0);
                    startActivity(chatIntent);
                }
            }

            // Maps old package prefixes to the current ones, e.g.
            // "com.brivanix.kuaiya.activity.MainActivity" becomes
            // "com.brivanix.kuaiya.act.MainActivity"; replace rewrites every occurrence, not only
            // the prefix.
            String className = intent.getStringExtra("className");

            if (className != null && className.startsWith("com.brivanix.kuaiya.activity.")) {
                className = className.replace("com.brivanix.kuaiya.activity", "com.brivanix.kuaiya.act");
            } else if (className != null && className.startsWith("com.brivanix.kuaiya.easemod.")) {
                className = className.replace("com.brivanix.kuaiya.easemod", "com.brivanix.kuaiya.es");
            }

            // When MainActivity itself is the target, an empty "pageIndex" shows page 0; otherwise
            // openPage receives the index.
            if (className != null && MainActivity.class.getName().equals(className)) {
                intent.getStringExtra("tabIndex");

                String pageIndex = intent.getStringExtra("pageIndex");
                if (TextUtils.isEmpty(pageIndex)) {
                  viewPager.setCurrentItem(0);
                } else {
                    openPage(pageIndex, create, intent.getExtras());
                }
            } else if (ChatActivity.class.getName().equals(className)
                    || DmChatAllHistoryActivity.class.getName().equals(className)) {
                // Only the screens a message notification opens are started by name: the extras
                // come from whoever launched the app.
                try {
                    // Reflection only ever sees the two class names allowed just above; if the
                    // class lookup fails, create becomes true so that the automatic upgrade check
                    // below still runs.
                    Class clazz = Class.forName(className);
                    Intent targetIntent = new Intent(getApplicationContext(), clazz);
                    targetIntent.putExtras(intent.getExtras());
                    startActivity(targetIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    create = true;
                }
            }

            Context context = getApplicationContext();
            boolean canUpgrade = true;
            // If a downloaded APK exists and its saved info allows auto-install of a newer
            // version, the installer starts and the automatic upgrade check is suppressed.
            if (intent.getBooleanExtra("updateLocal", false)) {
                File file = UpdateFileUtil.getApkFile(context);
                String path = file.getAbsolutePath();
                UpdateVersionInfo ui = UpdateFileUtil.getVersionInfo(context);

                if (file.exists()) {
                    if (ui.autoInstall && ui.isNewerVersion(context)) {
                        startActivity(DmInstallActivity.createIntent(path, 4));

                        canUpgrade = false;
                    }
                }
            }
            // The check runs when the extra requests it, which marks it manual, or on creation
            // unless the installer was just started.
            if (intent.getBooleanExtra("checkUpgrade", false) || (create && canUpgrade)) {
                boolean manually = intent.getBooleanExtra("checkUpgrade", false);
                new UpgradeCheckTask(AppContext.get(), manually, null).execute();
            }

            if (intent.getBooleanExtra("jumpToMy", false)) {
                setCurrentPage(ME_PAGE, true);
            }

            // Opens the resource detail screen with all extras when "from" equals this literal.
            if (TextUtils.equals(intent.getStringExtra("from"), "zapya")) {
                Intent i = new Intent(this, DmResDetailActivity.class);
                i.putExtras(intent.getExtras());
                startActivity(i);
            }

            // links with host "open" and uid / resId query parameters
            handleOpenUri(intent);
        }
    }

    /**
     * Finds the last "key=" in the query and returns the text up to the next "&" or the end; it
     * returns null when the key is absent and "" when the value is empty. For "uid=5&resId=9" and
     * key "resId": p0=6, no "&" follows so p1=13, and substring(12,13) gives "9".
     */
    private String getQueryParam(String query, String key) {
        int p0 = query.lastIndexOf(key + "=");
        if (p0 >= 0) {
            int p1 = query.indexOf("&", p0);
            if (p1 < 0)
                p1 = query.length();
            return query.substring(p0 + key.length() + 1, p1);
        }
        return null;
    }

    private void handleOpenUri(Intent intent) {
        Uri uri = intent.getData();
        // Only URIs with host "open" are handled, and a uid is required: with a resId the detail
        // screen opens, without one the profile screen opens, and a null profile intent is
        // skipped.
        if (uri != null && "open".equals(uri.getHost())) {
            String query = uri.getQuery();
            if (query != null) {
                String uid = getQueryParam(query, "uid");
                String resId = getQueryParam(query, "resId");
                if (!TextUtils.isEmpty(uid)) {
                    if (!TextUtils.isEmpty(resId)) {
                        Intent i = new Intent(MainActivity.this, DmResDetailActivity.class);
                        i.putExtra("rid" , resId);
                        i.putExtra("uid", uid);
                        startActivity(i);
                    } else {
                        Intent profileIntent = ProfileIntentBuilder.build(this, uid, 0);
                        if (profileIntent != null) {
                            startActivity(profileIntent);
                        }
                    }
                }
            }
        }
    }

    private void openPage(String str, boolean flag, Bundle bundle) {
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // "isConflict" is read back in onCreate; a failure while writing is ignored.
            outState.putBoolean("isConflict", conflictShown);
            outState.putBoolean("userRemoved", userRemovedShown);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
        ActivityLifecycleHelper.onMainDestroyed(this);
        // Set before the rest of teardown so that any runnable still queued sees it and does
        // nothing.
        destroyed = true;
        super.onDestroy();
        DmLog.info("Morgan", "******main activity destroyed");
        // removeCallbacks may already have run in exitApp; clearing the handler directly
        // afterwards still empties its queue.
        removeCallbacks();
        handler.removeCallbacksAndMessages(null);
        multiTouchLayout = null;
        // With exiting null, any later exitApp call skips its body.
        exiting = null;
        handler = null;
        fragmentManager = null;
        ActivityLeakCleaner.clean(this);

        localBroadcastManager.unregisterReceiver(workSuccessReceiver);

    }

    @Override
    protected void onPause() {
        super.onPause();
        PageStateManager.getInstance().onPause();
        ActivityLifecycleHelper.onPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance((Context) this).onActivityResumed(this);
        ActivityLifecycleHelper.onResumed(this);
        // Posted so that the scan runs after onResume returns; it shows one dialog for each unread
        // local message of type 13.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (HCNotifyMessage message : EMChatManager.getInstance().getLocalMessages(13)) {
                    if (!message.message.isRead()) {
                        showMessageDialog(message.message);
                    }
                }
            }
        });
    }

    public void setCurrentPage(int pos, boolean flag) {
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onBackPressed() {

        boolean handled = false;
        // Full-screen video takes the press first and ends handling here.
        if (GSYVideoPlayer.backFromFullScreen(this)) {
            return;
        }
        Fragment f = pagerAdapter.getItem(currentItem);
        handled = (f instanceof BackHandleFragment) && ((BackHandleFragment) f).handleBack(false);

        if (!handled) {
            // On a second press within 2.5 s, confirmExit calls exitApp but returns false, so
            // super.onBackPressed also runs.
            handled |= confirmExit();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    private boolean confirmExit() {
        boolean flag = false;
        // Example: a press at t=10000 shows the toast and returns true; a press at 11500 (1500 ms
        // later) cancels the toast and exits; a press at 13000 (3000 ms later) would show the
        // toast again.
        if (System.currentTimeMillis() - lastBackPressTime >= 2500L || lastBackPressTime == 0) {
            exitToast = Toast.makeText(getApplicationContext(), com.brivanix.kuaiya.R.string.dm_main_quit,
                    Toast.LENGTH_SHORT);
            exitToast.show();
            lastBackPressTime = System.currentTimeMillis();
            flag = true;
        } else {
            if (exitToast != null) {
                exitToast.cancel();
                exitToast = null;
            }
            exitApp();
        }
        return flag;
    }

    private void exitApp() {
        // getAndSet makes the shutdown steps run once, however many back presses arrive.
        if (exiting != null && !exiting.getAndSet(true)) {
            finish();
            reportStatistics();
            AppStateManager.getInstance().markExited();
            removeCallbacks();
        }
    }

    /**
     * 移除所有callbacks
     */
    private void removeCallbacks() {
        // Guarded so the handler is cleared only once through this path.
        if (!callbacksRemoved) {
            callbacksRemoved = true;
            handler.removeCallbacksAndMessages(null);
        }
    }

    private boolean callbacksRemoved = false;

    private void reportStatistics() {
        MyApplication app = (MyApplication) getApplication();
        // When there were no connections, the transfer count is also forced to 0 before the
        // report; all counters are reset after reporting.
        if (app.getConnCount() == 0) {
            app.setTransferCount(0);
            app.setConnCount(0);
        }
        EventReporter.report(getApplicationContext(), "behavior", "conn: " + app.getConnCount() + " ,transfer: " + app.getTransferCount()
                + " ,play: " + MyApplication.playCount + " ,chat: " + app.getChatCount());
        app.resetStatistics();
    }

    @Override
    public void onPageChanged(int fragment, boolean isExit, int from) {
        // Repeats of the current page are ignored, and so is any call after onDestroy has set
        // fragmentManager to null; a real change posts RefreshEvent(2) and records the page.
        if (fragment == currentItem || fragmentManager == null) return;
        RefreshEvent event = new RefreshEvent(2);
        EventBus.getDefault().post(event);
        currentItem = fragment;

        switch (fragment) {
            default:
                break;
        }
    }

    @Override
    public void onTabSelected(int index) {
        // Only index 0 posts RefreshEvent(4).
        if (index == 0) {
            RefreshEvent event = new RefreshEvent(4);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * 触摸点是否在EditText竖直范围之外,这里没有考虑横向。
     *
     * @return 在范围之外则返回true
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent ev) {
        boolean isOutsideEditText = false;
        // Checks only the vertical range: null or non-EditText views return false, so the keyboard
        // stays. A view of height 0 uses 80 px, so with top=200, y=250 is inside (false) and y=300
        // is outside (true); y equal to top or bottom counts as outside.
        if (view != null && view instanceof EditText) {
            int[] edit_xy = {0, 0};
            view.getLocationInWindow(edit_xy); //获取在当前窗口内的绝对坐标
            int top = edit_xy[1]; // 编辑框的顶部位置
            int bottom = view.getHeight() == 0 ? top + default_edit_height : view.getHeight() + top;  // 编辑框的底部位置

            isOutsideEditText = !(ev.getY() > top) || !(ev.getY() < bottom);

        }
        return isOutsideEditText;
    }

    private static final int default_edit_height = 80;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = true;
        try {
            // Only ACTION_DOWN may hide the keyboard; every event is still passed on. If dispatch
            // throws, the exception is swallowed and true is returned.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // hide the keyboard when touching outside the search input
                boolean requestHide = isTouchOutsideEditText(getWindow().findViewById(R.id.search_input), ev);
                if (requestHide) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                ret = super.dispatchTouchEvent(ev);
            } else {
                ret = super.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DmLog.error("Morgan", "main onLowMemory");
    }

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver workSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is delayed by 1 second through the main handler.
            if (TextUtils.equals("com.brivanix.groupshare.action.work.success",intent.getAction())) {
                final EMMessage msg = intent.getParcelableExtra("msg");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(msg);
                    }
                }, 1000L);
            }

        }
    };

}
