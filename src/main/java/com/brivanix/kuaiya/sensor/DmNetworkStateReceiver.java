/*
 * Reacts to each connectivity broadcast by running a throttled network check, offering a
 * once-a-day notice for a forced update that is already downloaded, and starting video preloading
 * and the silent updater. scheduleNetworkCheck reschedules itself through a per-instance Handler,
 * while lastCheckTime is shared by all receiver instances. The update notice reads its file and
 * stored info on a background executor.
 */
package com.brivanix.kuaiya.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.RecordSessionManager;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.ui.activity.DmVideoPlayer;
import com.brivanix.kuaiya.ui.activity.HcStartupActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.update.UpdateVersionInfo;
import com.brivanix.kuaiya.update.SilentUpdater;
import com.brivanix.kuaiya.update.UpdateHelper;
import com.brivanix.kuaiya.util.NotificationUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.util.NetworkUtil;

import java.io.File;

public class DmNetworkStateReceiver  extends BroadcastReceiver {

    /**
     * Static, so the 10 second throttle holds across receiver instances; it only advances when a
     * check finds the network connected.
     */
    private static long lastCheckTime = 0;
    private Handler handler;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(NetworkUtil.isNetworkConnected()){
            scheduleNetworkCheck();
        }
        if(!RecordSessionManager.getInstance().isSessionActive()){
            showSilentInstallNotice(context);
        }
        DmVideoPlayer.preloadOnWifi(context.getApplicationContext());
        SilentUpdater.getInstance(context.getApplicationContext()).checkAndStart(false);
    }

    private void scheduleNetworkCheck() {
        if (handler == null) {
            // Created on first use; the no-argument Handler binds to the looper of the calling
            // thread.
            handler = new Handler();
        }
        // Drops any retry posted by an earlier call, so at most one delayed check stays queued.
        handler.removeCallbacksAndMessages(null);
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastCheckTime > 10000L){
            if(NetworkHelper.isConnected(AppContext.getContext())){
                lastCheckTime = currentTime;
            }
        }
        else{
            // Retries once the 10 second window has passed, e.g. a last check at 0 ms and now at
            // 4000 ms gives a 6000 ms delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleNetworkCheck();
                }
            }, 10000L - (currentTime - lastCheckTime));
        }
    }

    private void showSilentInstallNotice(final Context context) {
        long lastTime = AppSettings.getInstance().getUpgradeLastTime();
        // at most one reminder per day
        if(System.currentTimeMillis() - lastTime < 86400000L) {
            return;
        }
        // The update file and stored info are read off the caller's thread.
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = UpdateHelper.getUpdateFile(context);
                UpdateVersionInfo info = UpdateHelper.loadLocalUpdateInfo(context);
                if (!file.exists() || !info.forced || !info.isUpdateAvailable(context)) {
                    return;
                }
                // The time is read again inside the task and stored before the notice is shown, so
                // a task that runs after this one has stored it returns here.
                long time = AppSettings.getInstance().getUpgradeLastTime();
                if(!(System.currentTimeMillis() - time > 86400000L)) {
                    return;
                }
                AppSettings.getInstance().setUpgradeLastTime(System.currentTimeMillis());
                // Tapping the notice opens HcStartupActivity with MainActivity's class name and
                // the updateLocal flag; NEW_TASK allows the launch from a non-activity context.
                Intent it = new Intent(context, HcStartupActivity.class);
                it.putExtra("className", MainActivity.class.getName());
                it.putExtra("updateLocal", true);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationUtils.showNotification(context, R.mipmap.ic_launcher, R.mipmap.ic_launcher,
                        context.getString(R.string.silent_install_title), context.getString(R.string.silent_install_text), it, 131415, 0);
            }
        });
    }
}
