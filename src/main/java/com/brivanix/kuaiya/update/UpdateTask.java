/*
 * Loads update info in doInBackground and reacts to it in onPostExecute. loadUpdateInfo prefers
 * freshly fetched info and falls back to the locally saved copy; handleResult then reports to an
 * optional UpdateCallback and may open UpdateActivity. The last loaded result is kept in the
 * static latestInfo. openMarket and openPlayStore are standalone helpers that send the user to an
 * app store page for a package.
 */
package com.brivanix.kuaiya.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.ui.activity.UpdateActivity;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.util.ModernAsyncTask;

import java.util.List;

public class UpdateTask extends ModernAsyncTask<Void, Void, UpdateVersionInfo> {
    private Context context;
    /**
     * When true, the update screen opens even for the version the user chose to ignore.
     */
    private boolean showAlways;
    /**
     * When true, handleResult only reports to the listener and never opens the update screen; the
     * three-argument constructor leaves it false.
     */
    private boolean silent;
    UpdateCallback listener;
    /**
     * Overwritten by every doInBackground, including with null when no info was found.
     */
    public static UpdateVersionInfo latestInfo;

    public UpdateTask(Context context, boolean showAlways, UpdateCallback listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.showAlways = showAlways;
    }

    public UpdateTask(Context context, boolean always, boolean silent, UpdateCallback androidUpdateListener) {
        super();
        this.context = context;
        this.listener = androidUpdateListener;
        this.showAlways = always;
        this.silent = silent;
    }

    public interface UpdateCallback {
        void onCheckResult(boolean updateAvailable, boolean checkSucceed);
    }

    @Override
    protected UpdateVersionInfo doInBackground(Void... params) {
        UpdateVersionInfo info = latestInfo = loadUpdateInfo(AppContext.getContext());
        return info;
    }

    @Override
    protected void onPostExecute(UpdateVersionInfo result) {
        handleResult(result);
    }

    /**
     * Example: with showAlways false and an ignored version of 130, a result with versionCode 130
     * reports (true, false) to the listener but opens no screen; a result with versionCode 131
     * also opens UpdateActivity.
     */
    protected void handleResult(UpdateVersionInfo result) {
        if (result != null && result.isUpdateAvailable(AppContext.getContext())) {
            // Records the newest available version code in settings; the long is cast to int.
            AppSettings.getInstance().setSettingVersion((int) result.versionCode);
            if (listener != null)
                listener.onCheckResult(true, false);
            if (!silent && (showAlways || result.versionCode != AppSettings.getInstance().getIgnoreUpgradeVersion())) {
                // Failures while opening the screen are swallowed so the listener's result stands.
                try {
                    startUpdateActivity(context, result);
                } catch (Exception e) {
                }
            }
        } else {
            if (listener != null)
                listener.onCheckResult(false, result == null || !result.fromCache);
        }
    }

    public static void startUpdateActivity(Context context, UpdateVersionInfo result) {
        // Opens nothing while the screen is already up or while MessageUtils.hasNoSession is true.
        if (!UpdateActivity.isShowing() && !MessageUtils.hasNoSession(context)) {
            Intent intent = new Intent(context, UpdateActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("info", result);
            context.startActivity(intent);
        }
    }

    /**
     * Returns fetched info with fromCache set to true or, when the fetch fails, the locally saved
     * info marked forced; null when neither exists, which a saved versionCode of 0 signals. When
     * fetched and saved version codes match, the fetched info is also marked forced and takes the
     * saved warn text.
     */
    public static UpdateVersionInfo loadUpdateInfo(Context context) {
        UpdateVersionInfo res = UpdateHelper.fetchUpdateInfo(context);
        if (res == null) {
            res = UpdateHelper.loadLocalUpdateInfo(context);
            if (res.versionCode == 0)
                res = null;
            else
                res.forced = true;
        } else {
            res.fromCache = true;
            UpdateVersionInfo local = UpdateHelper.loadLocalUpdateInfo(context);
            if (local.versionCode == res.versionCode) {
                res.forced = true;
                res.warnText = local.warnText;
            }
        }
        return res;
    }

    /**
     * handle with market uri for visiting the market
     */
    public static void openMarket(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean systemMarketAvailable = false;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo appInfo : apps) {
            String pn = appInfo.activityInfo.packageName;
            if (pn.contains("com.android")) {
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(pn, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // A lookup failure ends the search, leaving the web fallback.
                    break;
                }
                if (ai != null) {
                    systemMarketAvailable = true;
                    intent.setClassName(pn, appInfo.activityInfo.name);
                    break;
                }
            }
        }

        if (systemMarketAvailable) {
            try {
                context.startActivity(intent);
            } catch (Exception | Error e) {
                openPlayStore(packageName, context);
            }
        } else {
            openPlayStore(packageName, context);
        }
    }

    private static void openPlayStore(String packageName, Context context) {
        try {
            String url = "http://play.google.com/store/apps/details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starts nothing when no app can open the URL, which avoids ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception | Error e1) {
            e1.printStackTrace();
        }
    }
}
