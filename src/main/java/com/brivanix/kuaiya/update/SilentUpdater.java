/*
 * Checks in the background for a newer app build and, when one qualifies, downloads its package
 * over resumable HTTP and hands it to the installer. checkAndStart gates the work on network type
 * and the volatile downloading flag, then runs run() on a new thread; run() compares fetched and
 * locally saved update info and calls downloadApk. When notifyEnabled is set, progress is mirrored
 * both to one ongoing status-bar notification with the fixed id 1333333 and to local broadcasts on
 * one action, whose status extra is 0 at start and 1 at finish. notifyEnabled is cleared after
 * every download attempt, so callers must set it again before each notified run.
 */
package com.brivanix.kuaiya.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.DmInstallActivity;
import com.brivanix.kuaiya.ui.activity.HcStartupActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.DmLog;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SilentUpdater implements Runnable {
    /**
     * Set under the checkAndStart lock before the worker thread starts and cleared by run();
     * volatile because the worker thread writes it while checkAndStart reads it.
     */
    private volatile boolean downloading;
    /**
     * Kept for the singleton's whole life; only the context from the first getInstance call is
     * stored.
     */
    private Context context;
    private NotificationManager mNotificationManager;
    /**
     * Launcher bitmap, loaded once by the first download notification and reused by the install
     * notification.
     */
    private Bitmap largeIcon;
    private static SilentUpdater instance;
    /**
     * Gates every notification and broadcast; reset to false in downloadApk's finally block.
     */
    private boolean notifyEnabled = false;
    /**
     * Created by showDownloadNotification; updateDownloadNotification then edits its builder in
     * place.
     */
    private NotificationState progressState;

    /**
     * Throttle state for the progress notification: startTime and lastProgress record when, and at
     * what percent, it was last refreshed.
     */
    public static class NotificationState {
        public NotificationCompat.Builder builder;
        public long startTime;
        public int lastProgress;
    }

    SilentUpdater(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lazily creates the single shared updater; synchronized so two threads cannot each create
     * one. Context arguments after the first call are ignored.
     */
    public static synchronized SilentUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new SilentUpdater(context);
        }
        return instance;
    }

    /**
     * Status 0 marks the start of a download and carries the total and downloaded byte counts.
     */
    private void sendStatusBroadcast(long max, long prg) {
        Intent in = new Intent("silent_update.act");
        in.putExtra("status", 0);
        in.putExtra("max", max);
        in.putExtra("prg", prg);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(in);
    }

    private void sendFinishedBroadcast() {
        Intent in = new Intent("silent_update.act");
        in.putExtra("status", 1);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(in);
    }

    /**
     * Sent without a status extra, unlike the start (0) and finish (1) broadcasts.
     */
    private void sendProgressBroadcast(long max, long prg) {
        Intent in = new Intent("silent_update.act");
        in.putExtra("max", max);
        in.putExtra("prg", prg);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(in);
    }

    /**
     * Starts at most one worker thread: being synchronized together with the downloading check
     * means two quick calls cannot both pass. With enforce true any active network is accepted;
     * otherwise only Wi-Fi.
     */
    public synchronized void checkAndStart(boolean enforce) {
        //start update task only on wifi, unless enforced
        if (context == null || downloading)
            return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing can start; a finish broadcast is still sent so a
        // waiting listener sees the check end.
        if (cm == null) {
            if (notifyEnabled)
                sendFinishedBroadcast();
            return;
        }
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // A null nInfo (no active network) always ends in the else branch, even when enforced.
        if (nInfo != null && (nInfo.getType() == ConnectivityManager.TYPE_WIFI || enforce)) {
            // Set before the thread starts so a call arriving while the thread spins up is
            // rejected.
            downloading = true;
            new Thread(this, "silnt").start();
        } else {
            if (notifyEnabled)
                sendFinishedBroadcast();
        }
    }

    @Override
    public void run() {
        // Background priority keeps the check and download from competing with foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        UpdateVersionInfo info = UpdateHelper.fetchUpdateInfo(context);
        // Dereferenced below without a null check, so loadLocalUpdateInfo must return an object,
        // with versionCode 0 when nothing is saved.
        UpdateVersionInfo origin = UpdateHelper.loadLocalUpdateInfo(context);
        if (info == null) {
            downloading = false;
            if (notifyEnabled)
                sendFinishedBroadcast();
        } else {
            // Stays true unless the saved warn text is reused; only then is discardUpdate skipped
            // on the no-download path.
            boolean delete = true;
            // A versionCode of 0 means nothing is saved locally, so the warn texts must be
            // fetched.
            if (origin.versionCode == 0) {
                info.warnText = UpdateHelper.fetchTexts(info.warnTextUrl);
            } else {
                // Saved texts are reused only when their version equals the fetched one and they
                // match the current locale; otherwise they are fetched again.
                if (origin.warnTextVersion == info.warnTextVersion && origin.warnText != null && origin.warnText.isLocaleMatch()) {
                    info.warnText = origin.warnText;
                    delete = false;
                } else
                    info.warnText = UpdateHelper.fetchTexts(info.warnTextUrl);
            }

            // only auto download if update is available
            // and (auto update is allowed or notification enabled)
            // and the local info is not for the same version
            if (info.isUpdateAvailable(context) && (info.autoUpdateAllowed || notifyEnabled)
                    && origin.versionCode != info.versionCode) {
                // Blocks this worker thread until the transfer ends or fails.
                downloadApk(info);
            } else {
                if (delete)
                    UpdateHelper.discardUpdate(context, info);
                if (notifyEnabled)
                    sendFinishedBroadcast();
            }
            // Cleared only after downloadApk returns, so checkAndStart refuses a second start for
            // the whole transfer.
            downloading = false;
        }
    }

    /**
     * Downloads into a versioned .tmp file in the update directory, resuming from its current
     * length. Example: 3,000,000 bytes already on disk sends Range: bytes=3000000-; a 206 reply
     * with Content-Length 2,000,000 gives fileSize 5,000,000 and a starting progress of 60%. At
     * end of stream the file goes to installDownloadedUpdate.
     */
    private void downloadApk(UpdateVersionInfo upInfo) {
        InputStream inStream = null;
        OutputStream outStream = null;
        int downLoadFileSize = 0;
        try {
            File localFile = StorageFiles.fromParentPath(UpdateHelper.getUpdateDir(context), "zapya_update." + upInfo.versionCode + ".tmp");
            // A leftover partial file sets the resume offset; its length is cast to int, so
            // offsets are limited to int range.
            if (localFile.exists())
                downLoadFileSize = (int) localFile.length();
            else
                localFile.createNewFile();
            URL url = new URL(upInfo.downloadUrl);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(5 * 1000);
            httpConnection.setReadTimeout(10 * 1000);
            if (downLoadFileSize != 0) {
                httpConnection.setRequestProperty("Range", "bytes=" + downLoadFileSize + "-");
            }
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200 || httpConnection.getResponseCode() == 206) {
                // No Content-Range header means the server ignored the Range and sent the whole
                // file, so the offset resets to 0 and the file is overwritten rather than appended
                // to.
                if (httpConnection.getHeaderField("Content-Range") == null)
                    downLoadFileSize = 0;
                inStream = new BufferedInputStream(httpConnection.getInputStream());
                // getContentLength counts only the bytes in this response, so the resume offset is
                // added to get the full size.
                int fileSize = httpConnection.getContentLength();
                fileSize += downLoadFileSize;
                String cur_name = context.getString(R.string.app_name) + upInfo.versionName;
                // Multiplying by 100L computes the product in long, so it cannot overflow int for
                // large files.
                showDownloadNotification(cur_name, downLoadFileSize, fileSize, (int) (downLoadFileSize * 100L / fileSize));
                if (downLoadFileSize != 0) {
                    // Append mode when resuming keeps the bytes already on disk.
                    outStream = FileStreams.openOutput(localFile, true);
                } else {
                    outStream = FileStreams.openForWrite(localFile);
                }
                byte[] buffer = new byte[8 * 1024];
                int length = 0;
                long now = System.currentTimeMillis();
                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                    downLoadFileSize += length;
                    if (now < System.currentTimeMillis() + 1500) {
                        // While no progress state exists the full notification is built;
                        // afterwards the throttled update path edits it.
                        if (progressState == null) {
                            showDownloadNotification(cur_name, downLoadFileSize, fileSize, (int) (downLoadFileSize * 100L / fileSize));
                        } else {
                            updateDownloadNotification(cur_name, downLoadFileSize, fileSize,
                                    (int) (downLoadFileSize * 100L / fileSize));
                        }
                        now = System.currentTimeMillis() + 1500;
                    }
                }
                // The loop only ends by read returning -1 or by an exception, so reaching here
                // means the stream was fully read.
                if (length == -1) {
                    UpdateHelper.installDownloadedUpdate(context, localFile, upInfo);
                }
                // The install notification appears only when a caller asked for notifications; the
                // flag is then cleared for the next run.
                if (notifyEnabled) {
                    showInstallNotification(cur_name, null);
                    notifyEnabled = false;
                }
            } else {
                if (notifyEnabled)
                    sendFinishedBroadcast();
            }
        } catch (Exception e) {
            // On any exception the progress notification is removed and a finish broadcast sent
            // when notifications are on; the partial file stays on disk for a later resume.
            e.printStackTrace();
            if (notifyEnabled) {
                sendFinishedBroadcast();
                mNotificationManager.cancel(1333333);
            }
            DmLog.error("xh", "downloadApk Exception:" + e);
            File file = StorageFiles.fromParentPath(UpdateHelper.getUpdateDir(context), "zapya_update." + upInfo.versionCode + ".tmp");
            int size = 0;
            if (file.exists()) {
                size = (int) file.length();
                DmLog.debug("xh", "size:" + downLoadFileSize);
            }
            if (size != 0)
                downloading = false;
        } finally {
            // Both streams are closed here on every path; close errors are ignored.
            if (outStream != null)
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            // Because of this, each notified download needs a fresh setNotifyEnabled(true) call.
            notifyEnabled = false;
        }
    }

    /**
     * Sends the start broadcast, builds a new ongoing progress notification and stores its builder
     * and throttle state in progressState. While notifications are off it does nothing and creates
     * no state.
     */
    private void showDownloadNotification(String app_name, int downloadedSize, int max, int progress) {
        if (notifyEnabled) {
            sendStatusBroadcast(max, downloadedSize);
            Resources resources = context.getResources();
            String tickerText = resources.getString(R.string.notification_downloading) + app_name;
            // Tapping opens the startup activity, which is given MainActivity's class name as an
            // extra.
            Intent intent = new Intent(AppContext.getContext(), HcStartupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("className", MainActivity.class.getName());

            if (largeIcon == null) {
                Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
                largeIcon = ((BitmapDrawable) drawable).getBitmap();
            }
            // The request code equals the notification id; FLAG_UPDATE_CURRENT replaces the extras
            // of any pending intent with the same code.
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 1333333, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(tickerText)
                    .setWhen(System.currentTimeMillis())

                    .setProgress(100,
                            progress, false)
                    .setContentText(Formatter.formatShortFileSize(context,
                            downloadedSize < 0 ? 0 : downloadedSize)
                            + "/"
                            + Formatter.formatShortFileSize(context, max)).setContentInfo(progress + "%")
                    .setLargeIcon(largeIcon)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(contentIntent);
            progressState = new NotificationState();
            progressState.builder = builder;
            progressState.startTime = System.currentTimeMillis();
            progressState.lastProgress = progress;
            mNotificationManager.notify(1333333, builder.build());
        }
    }

    /**
     * Refreshes the existing notification only when progress has risen by at least one percent or
     * at least 1000 ms have passed since the last refresh. Example: last refresh at 41%, 300 ms
     * ago; a call at 41% does nothing, a call at 42% refreshes and sends a progress broadcast.
     */
    private void updateDownloadNotification(String appName, int downloadedSize,
                                            int max, int progress) {
        if (notifyEnabled) {
            if (progressState == null) {
                progressState = new NotificationState();
                progressState.startTime = System.currentTimeMillis();
                progressState.lastProgress = progress;
            }
            if (progressState == null
                    || (progressState != null && progress - progressState.lastProgress >= 1)
                    || System.currentTimeMillis() - progressState.startTime >= 1000) {
                sendProgressBroadcast(max, downloadedSize);
                progressState.startTime = System.currentTimeMillis();
                progressState.lastProgress = progress;

                NotificationCompat.Builder builder = progressState.builder;
                // At 100% the bar and byte counts keep their last values; only the title is set
                // again.
                if (progress < 100) {
                    builder.setProgress(100, progress, false)
                            .setContentInfo(progress + "%")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText(Formatter.formatShortFileSize(context,
                                    downloadedSize < 0 ? 0 : downloadedSize)
                                    + "/"
                                    + Formatter.formatShortFileSize(context, max));
                }
                Resources resources = context.getResources();
                String tickerText = resources.getString(R.string.notification_downloading) + appName;
                builder.setContentTitle(tickerText);
                mNotificationManager.notify(1333333, builder.build());
            }
        }
    }

    /**
     * Sends the finish broadcast, posts an auto-cancelling notification that opens the installer
     * for the update file, and also starts that installer activity at once.
     */
    private void showInstallNotification(String app_name, String version_type) {
        if (notifyEnabled) {
            sendFinishedBroadcast();
            String download_success = context.getResources().getString(R.string.notification_download_end);
            Intent in = DmInstallActivity.createInstallIntent(UpdateHelper.getUpdateFile(context).
                    getAbsolutePath(), 5);
            String title = app_name + " " + download_success;

            PendingIntent contentIntent = PendingIntent.getActivity(context, 1333333, in, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title).setWhen(System.currentTimeMillis())
                    .setContentText(context.getResources().getString(R.string.plugin_click_install)).setTicker(title)
                    .setAutoCancel(true).setLargeIcon(largeIcon).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(contentIntent);
            mNotificationManager.notify(1333333, builder.build());
            // Needed because context may not be an Activity, and starting an activity from such a
            // context requires a new task.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
    }

    /**
     * Turning notifications off also removes any notification posted under the shared id.
     */
    public void setNotifyEnabled(boolean notify) {
        notifyEnabled = notify;
        if (!notifyEnabled) {
            mNotificationManager.cancel(1333333);
        }
    }

}
