/*
 * Runs the splash screen at app launch and then moves on exactly once. onCreate starts the message
 * service and records start events. It compares the stored guide version with the app's version
 * code to choose between proceeding at once and proceeding after a timed wait. It also queues
 * boot-time measurement and a silent update check on a background executor. Navigation opens
 * MainActivity when a user profile exists and otherwise runs StartupTask, unless the intent asks
 * only to show the splash.
 */
package com.brivanix.kuaiya.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.image.StartupTask;
import com.brivanix.kuaiya.service.DmMessageService;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.update.SilentUpdater;
import com.brivanix.kuaiya.util.InputMethodUtils;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.server.BootLoader;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class DmCoverActivity extends BaseActivity implements OnClickListener {
    /**
     * Captured at creation so onDestroy can log how long the cover was alive.
     */
    long startTime;
    private ImageView backgroundView;
    private Handler handler;
    private boolean needsSetup = false;
    private long createTime;
    public static int splashDelay = 2000;
    /**
     * Still 0 when onCreate schedules the background work, so that work is posted with no delay
     * instead of the 3000 ms alternative.
     */
    private long launchDelay = 0;
    private long welcomeDelay = 3500;
    private String debugLog = "";
    /**
     * This class never sets it to true, so proceedAfterDelay receives false and waits 2000 ms
     * rather than welcomeDelay.
     */
    private boolean showLocal = false;
    private boolean mainReady = false;
    /**
     * Makes navigation happen once even if proceedIfReady is reached from more than one path.
     */
    private boolean navigated = false;

    public DmCoverActivity() {
        this.handler = new Handler();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_cover);
        backgroundView = (ImageView) findViewById(R.id.iv_welcome_bg);
        createTime = System.currentTimeMillis();
        startTime = createTime;
        debugLog += "showLocal: " + showLocal + ",";
        MobclickAgent.setDebugMode(true);
        EventFlowManager.recordEvent(this, "QJ-150-0001");
        Intent service = new Intent(DmCoverActivity.this, DmMessageService.class);
        startService(service);
        int newVersioncode = AppUtils.getVersionCode(getApplicationContext());
        // For example, a stored guide value of 40 with version code 42 makes needsSetup true, and
        // the cover proceeds immediately without the splash wait.
        needsSetup = (AppSettings.getInstance().getDisplayGuide() < newVersioncode);

        if (needsSetup) {
            proceedIfReady();
        } else {
            proceedAfterDelay(showLocal);
        }

        // The post only hops onto the main looper. The executor then runs boot timing and the
        // update check off the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ExecutorHolder.TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BootLoader.measureBootTime();
                        SilentUpdater.getInstance(DmCoverActivity.this.getApplicationContext()).checkAndStart(false);
                    }
                });
            }
        }, launchDelay != 0 ? 3000 : 0);
        EventFlowManager.recordUserEvent(
                getApplicationContext(), "start", null, false);
    }


    /**
     * If more than 2000 ms have passed since creation it proceeds now. Otherwise it waits the full
     * finalDelay, not the remainder, so a call 100 ms after creation navigates about 2100 ms after
     * creation.
     */
    private void proceedAfterDelay(boolean delay) {
        final long finalDelay = delay ? welcomeDelay : 2000L;
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (2000L < System.currentTimeMillis() - createTime)
                    proceedIfReady();
                else {
                    // Posted through the field handler, whose pending callbacks onDestroy removes,
                    // so a destroyed cover does not navigate.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            proceedIfReady();
                        }
                    }, finalDelay);
                }
            }
        });
    }

    private void proceedIfReady() {
        if (!showLocal)
            mainReady = true;
        if (!navigated) {
            navigated = true;
            finishOrLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The check is strictly above JELLY_BEAN, so API 16 itself also takes the older
        // setBackgroundDrawable path, which still works there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.getWindow().getDecorView().setBackground(null);
        } else {
            this.getWindow().getDecorView().setBackgroundDrawable(null);
        }
        // Drops the splash bitmap and the view reference so the image can be released after
        // destruction.
        backgroundView.setImageBitmap(null);
        backgroundView = null;
        launchDelay = 0;

        InputMethodUtils.clearInputMethodViews(this);
        Logger.logDebug("pushMsg", "cover activity  use time:" + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    private void finishOrLaunch() {
        // With this extra the cover only shows itself and closes, with no navigation.
        boolean just_show = getIntent().getBooleanExtra("extra_just_show", false);
        if (just_show) {
            finish();
        } else {
            launchNext(false, null);
        }
    }

    private void launchNext(boolean loginUserFailed, final Bundle extras) {
        Intent currentIntent = getIntent();
        // Every call here passes false, so the launching intent's extras are what gets forwarded.
        final Bundle args = loginUserFailed ? extras : currentIntent.getExtras();
        // With a profile, MainActivity receives the original extras and data URI and the cover
        // finishes. Without one, StartupTask takes over and the cover is not finished here.
        if (UserSession.getInstance().hasProfile()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            if (args != null)
                intent.putExtras(args);
            Uri data = currentIntent.getData();
            if (data != null) {
                intent.setData(data);
            }
            startActivity(intent);
            finish();
        } else {
            DmCoverActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new StartupTask(DmCoverActivity.this, args).execute();
                }
            });
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the splash cannot be dismissed while it waits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
