package com.brivanix.kuaiya.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivanix.kuaiya.idle.CoverTimer;
import com.brivanix.kuaiya.service.DmMessageService;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: sets the shared contexts first, counts the app's screens (alive and resumed)
 * and re-shows the cover after a long time in the background. Loads no native library and does
 * no network work.
 */
public class MyApplication extends Application {
    public static Context appContext;
    /** Class name of the resumed screen, null while none is resumed. */
    public static String appTag;
    public static int targetSdk;
    public static boolean enableReport = true;
    public static boolean isDebugging = false;
    /** Play counter of the session, reported on exit. */
    public static int tempCounter;

    private static int activityCount;
    private static int startedCount;
    private static int firstCounter;
    private static int secondCounter;
    private static int thirdCounter;

    private final Map<String, Integer> cacheMap = new HashMap<String, Integer>();
    private Object pendingAction;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        appContext = getApplicationContext();
        targetSdk = getApplicationInfo().targetSdkVersion;
        final CoverTimer coverTimer = new CoverTimer();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                coverTimer.checkExpired();
                startService(new Intent(MyApplication.this, DmMessageService.class).putExtra("background", false));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // No screen of the app is resumed any more: the app went to the background.
                if (getStartedCount() == 0) {
                    coverTimer.start();
                    startService(new Intent(MyApplication.this, DmMessageService.class).putExtra("background", true));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static synchronized void incrementActivityCount() {
        activityCount++;
    }

    public static synchronized void decrementActivityCount() {
        activityCount--;
    }

    public static synchronized int getActivityCount() {
        return activityCount;
    }

    public static synchronized void incrementStartedCount() {
        startedCount++;
    }

    public static synchronized void decrementStartedCount() {
        startedCount--;
    }

    public static synchronized int getStartedCount() {
        return startedCount;
    }

    public int getFirstCounter() {
        return firstCounter;
    }

    public int getSecondCounter() {
        return secondCounter;
    }

    public int getThirdCounter() {
        return thirdCounter;
    }

    public void setSecondCounter(int count) {
        secondCounter = count;
    }

    public void setThirdCounter(int count) {
        thirdCounter = count;
    }

    public void resetCounters() {
        firstCounter = 0;
        secondCounter = 0;
        thirdCounter = 0;
        tempCounter = 0;
    }

    /** Logs the user out of the chat session; cb (may be null) hears the result. */
    public void logout(EMCallBack cb) {
        ChatSessionManager.getInstance().logout(cb);
    }

    public ChatMessageManager getConnectionManager() {
        return ChatMessageManager.getInstance(this);
    }

    public Map<String, Integer> getCacheMap() {
        return cacheMap;
    }

    public void setPendingAction(Object action) {
        pendingAction = action;
    }

    /** AppSettings key of the current user's new-contact count. */
    public static String getNotifyContactKey() {
        LoginUser user = UserSession.getInstance().getCurrentUser();
        return "notify_contact_" + (user == null ? null : user.userId);
    }
}
