/*
 * Finds, stores and applies app update data. fetchUpdateInfo reads remote update info over HTTP,
 * and fetchTexts loads LocalizedTexts through a Volley queue. The remaining methods keep a
 * downloaded APK and its info file side by side in the PathManager store directory.
 * installDownloadedUpdate and discardUpdate write the info file that loadLocalUpdateInfo later
 * reads. Each fetch or load swallows its failures and returns null or an empty UpdateVersionInfo.
 */
package com.brivanix.kuaiya.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderStringRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.update.UpdateFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class UpdateHelper {

    public static boolean isOversea() {
        return "oversea".equals("oversea");
    }

    public static boolean isDefaultVersion() {
        return "v0000001".equals("v0000001");
    }


    /**
     * The chosen resource string is passed through ApiUrls.buildUrl to form the address that
     * fetchUpdateInfo requests.
     */
    private static int getUpdateXmlResId() {
        return isOversea() ? R.string.version_update_xml_file_oversea : R.string.version_update_xml_file;
    }

    public static UpdateVersionInfo fetchUpdateInfo(Context context) {
        int resId = getUpdateXmlResId();
        InputStream is = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.buildUrl(context.getString(resId))).openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);
            connection.connect();
            is = connection.getInputStream();
            // getInputStream is called before the status is read, and HttpURLConnection throws
            // there for a 4xx or 5xx status, so most error responses end in the catch and return
            // null rather than reaching this check.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                return new UpdateVersionInfo(is);
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            // The finally block runs after the return expression is evaluated, so
            // UpdateVersionInfo has already consumed the stream by the time it is closed here.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    public static LocalizedTexts fetchTexts(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            RequestQueue requestQueue = RequestQueues.get(AppContext.context);
            RequestFuture<String> future = RequestFuture.newFuture();
            HeaderStringRequest request = new HeaderStringRequest(url, future, future);

            request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
            requestQueue.add(request);
            // Blocks the caller for up to 30 seconds; a timeout, a network error or a response
            // without a "texts" array all lead to null.
            String response = future.get(30, TimeUnit.SECONDS);
            return new LocalizedTexts(response);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUpdateDir(Context context) {
        return PathManager.getInstance().getStoreDir();
    }

    public static File getUpdateFile(Context context) {
        final String apkFileName = UpdateFiles.getApkFileName(context);
        return StorageFiles.fromParentPath(getUpdateDir(context), apkFileName);
    }

    public static UpdateVersionInfo loadLocalUpdateInfo(Context context) {
        try {
            final String infFileName = UpdateFiles.getInfFileName(context);
            UpdateVersionInfo info = new UpdateVersionInfo(
                    StorageFiles.fromParentPath(getUpdateDir(context), infFileName));
            PackageManager packageManager = context.getPackageManager();
            final String pathName = getUpdateDir(context) + File.separator + UpdateFiles.getApkFileName(context);
            File file = new File(pathName);
            if (file.exists()) {
                PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(pathName, 0);
                // A stored APK counts only when its archive versionCode equals the info file's;
                // then downloadUrl is pointed at the local APK path and the update is marked
                // forced, and any mismatch, missing file or read error gives an empty
                // UpdateVersionInfo instead.
                if (pkgInfo != null && pkgInfo.versionCode == info.versionCode) {
                    info.downloadUrl = getUpdateDir(context) + File.separator + UpdateFiles.getApkFileName(context);
                    info.forced = true;
                    return info;
                }
            }
        } catch (Exception e) {
            // Do  nothing
        }

        return new UpdateVersionInfo();
    }

    /**
     * Old copies of the APK and the info file are deleted first, so the rename into the fixed APK
     * name and the new info save land on fresh paths.
     */
    public static void installDownloadedUpdate(Context context, File downloadedFile, UpdateVersionInfo info) {
        File apkFile = StorageFiles.fromParentPath(getUpdateDir(context), UpdateFiles.getApkFileName(context));
        if (apkFile.exists()) {
            apkFile.delete();
        }
        File infoFile = StorageFiles.fromParentPath(getUpdateDir(context), UpdateFiles.getInfFileName(context));
        if (infoFile.exists()) {
            infoFile.delete();
        }
        // rename download file
        downloadedFile.renameTo(apkFile);

        info.saveToFile(infoFile);
    }

    /**
     * Rewrites only the info file with the given info and leaves any stored APK in place.
     */
    public static void discardUpdate(Context context, UpdateVersionInfo info) {
        File infoFile = StorageFiles.fromParentPath(getUpdateDir(context), UpdateFiles.getInfFileName(context));
        if (infoFile.exists()) {
            infoFile.delete();
        }

        info.saveToFile(infoFile);
    }
}
