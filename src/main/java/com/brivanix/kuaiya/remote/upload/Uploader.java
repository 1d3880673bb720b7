/*
 * Uploads one task's file in the background and reports the outcome through an UploadListener. The
 * run first checks the file, reuses or computes its md5, and reuses the stored token or requests a
 * new one. Then it takes one of three paths. If the token already carries an upload URL, no file
 * is sent. If the token allows a direct upload, the file goes through the UploadManager and the
 * thread waits on a latch. Otherwise the token's error becomes a failure status. Media tasks then
 * get a thumbnail, saved as a PNG in the cache and uploaded with a second token.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.brivanix.kuaiya.image.AlbumArtTask;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one upload on its own thread, started by the constructor. It gets a token, uploads the
 * file, then optionally uploads a thumbnail. Here listener.onStateChanged reports task state to
 * persist, listener.onComplete reports that the task is done, and listener.onFailure carries a status
 * code.
 */
public class Uploader implements Runnable {

    protected Thread thread;
    private Context context;
    private UploadListener listener;

    private String waitTag = "wait";
    private TransferTask task;

    /**
     * Not volatile: it is written on an upload callback thread before countDown and read after
     * await, and the latch makes that write visible.
     */
    private boolean needThumb = false;

    /**
     * Has a count of 1, so whichever callback fires first, success or failure, releases run().
     */
    private final CountDownLatch uploadDone = new CountDownLatch(1);

    /**
     * Thumbnail progress is pinned at 99.9, and both thumbnail outcomes end the task through
     * onComplete. A thumbnail problem therefore never fails the main upload. The thumbnail cannot be
     * cancelled through the task.
     */
    private UploadListener thumbCallback = new UploadListener() {

        @Override
        public void onStateChanged(TransferTask task) {

        }

        @Override
        public void onComplete(TransferTask task) {
            Logger.logWarn("Uploader", "upload thumb onSuccess:" + task);
            listener.onComplete(task);
        }

        @Override
        public void onProgress(TransferTask task, double progress) {
            listener.onProgress(task, 99.9);
        }

        @Override
        public void onFailure(TransferTask task, int statusCode, String message) {
            Logger.logWarn("Uploader", "upload thumb:" + message + "," + statusCode);
            listener.onComplete(task);
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * The thread starts inside the constructor, so the caller needs no further call and must not
     * start it again.
     */
    public Uploader(Context cxt, TransferTask task, UploadListener callback) {
        this.context = cxt;
        this.listener = callback;
        this.task = task;
        thread = new Thread(this, "Uploader");
        thread.start();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String filePath = task.path;
        Logger.logInfo("Uploader", "upload thread for :" + task.path);
        File file = StorageFiles.fromPath(filePath);
        // A missing file fails with 115 before any md5 or token work.
        if (!file.exists()) {
            Log.e("Uploader", "FILE:" + filePath + " doesn't exist");
            listener.onFailure(task, 115, "");
            return;
        }
        boolean tokenChanged = false;
        UploadToken token;
        String md5;
        // The md5 is computed only once and kept on the task. tokenChanged is set so onStateChanged
        // below persists it.
        if (TextUtils.isEmpty(task.md5)) {
            md5 = Md5Util.fileMd5Cached(filePath);
            tokenChanged = true;
            task.setMd5(md5);
        } else {
            md5 = task.md5;
        }
        String name = file.getName();
        // Example: md5 "abc" with name "song.mp3" gives "abc.mp3". Names like ".hidden" (dot at
        // index 0) or "README" give just "abc".
        String key = md5
                + (name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "");
        // A new token is requested when there is none, when it has provider -1, or when its
        // tokenExpireTime is already past. A token whose "ep@" key was missing holds 0 and so
        // always counts as expired.
        if (task.token == null || task.token.provider == -1) {
            token = TokenRequester.requestToken(context, file.length(), key, task, 2,
                    false, -1);
            task.setToken(token);
            tokenChanged = true;
        } else if (task.token != null && task.token.tokenExpireTime < System.currentTimeMillis()) {
            token = TokenRequester.requestToken(context, file.length(), key, task, 2,
                    false, -1);
            task.setToken(token);
            tokenChanged = true;
        } else {
            token = task.token;
        }
        // A single onStateChanged persists both the md5 flag and the token flag set above.
        if (tokenChanged) {
            listener.onStateChanged(task);
        }
        // A token with uploadUrl needs no transfer: the URL and expiry are copied onto the task.
        if (token.uploadUrl != null) {
            task.setUrl(token.uploadUrl);
            task.expireTime = token.tokenExpireTime;
            // A media task without an image URL goes through uploadThumb, and every outcome there
            // still ends in onComplete.
            if (task.isMedia() && TextUtils.isEmpty(token.imageUrl)) {
                uploadThumb(task.path, thumbCallback, token.fileId);
                return;
            } else {
                task.setThumbUrl(token.imageUrl);
                listener.onComplete(task);
                return;
            }
        } else if (token.uploadToken != null
                && (token.provider == 1 || token.provider == 2 || token.provider == 3)) {
            // Providers 1 to 3 upload here asynchronously. This thread then blocks on the latch
            // until a callback counts it down.
            task.tokenExpireTime = token.tokenExpireTime;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("x:filename", task.title);
            uploadFile(file, key, token, new UploadListener() {

                @Override
                public void onComplete(TransferTask task) {
                    if (task.isMedia() && TextUtils.isEmpty(task.thumbUrl)) {
                        // needThumb is set before the count-down, so run() sees it once the wait ends.
                        needThumb = true;
                        // The task is reported through onStateChanged rather than onComplete, so
                        // it counts as done only once the thumbnail step finishes.
                        listener.onStateChanged(task);
                    } else {
                        Logger.logInfo("Uploader", "upload sucess and quit");
                        listener.onComplete(task);
                    }
                    Logger.logInfo("Uploader", "***ing notify upload sucess and has thumb:" + task.title);
                    uploadDone.countDown();

                }

                @Override
                public void onStateChanged(TransferTask task) {
                }

                @Override
                public void onProgress(TransferTask task, double progress) {
                    // The SDK reports a fraction. Example: 0.995 becomes 99.5, which is capped at
                    // 99 for media tasks and passed through as is for others, leaving room for the
                    // thumbnail step's 99.9.
                    double percent = progress * 100;
                    final double UPLOAD_SUCCESS_PERCENT = 99;
                    if (task.isMedia()) {
                        percent = percent > UPLOAD_SUCCESS_PERCENT ? UPLOAD_SUCCESS_PERCENT : percent;
                    }
                    listener.onProgress(task, percent);
                }

                @Override
                public void onFailure(TransferTask task, int statusCode, String message) {
                    Log.e("Uploader", "upload onError:" + statusCode + "," + message);
                    listener.onFailure(task, statusCode, message);
                    uploadDone.countDown();

                }

                @Override
                public boolean isCancelled() {
                    // The SDK receives this listener as its cancellation signal, so cancelling the
                    // task stops the transfer.
                    return task.isCancelled();
                }
            }, params, false, token.provider);
        } else if (token.uploadToken != null && token.provider == 2) {
            Log.w("Uploader", "upload unsupported:" + token.rawJson);
            listener.onFailure(task, 112, "china cache is not supported");
            return;
        } else if (token.errorCode == 20) {
            Log.w("Uploader", "upload file too large:" + token.rawJson);
            listener.onFailure(task, 111, "file too large");
            return;
        } else if (token.errorCode == 22) {
            Log.w("Uploader", "upload forbidden:" + token.rawJson);
            listener.onFailure(task, 22, "upload forbidden");
            return;
        } else if (token.errorCode == 21) {
            Log.w("Uploader", "daily upload limit reached:" + token.rawJson);
            listener.onFailure(task, 21, "daily upload limit reached");
            return;
        } else if (token.uploadToken == null) {
            // A Volley NoConnectionError and any other missing-token case report 112, and only a
            // TimeoutException reports 117.
            if (token.error!=null && token.error instanceof NoConnectionError) {
                listener.onFailure(task, 112, "get token failed");
            } else if (token.error!=null && token.error instanceof TimeoutException) {
                listener.onFailure(task, 117, "get token failed");
            } else {
                listener.onFailure(task, 112, "get token failed");
            }
            return;
        } else {
            Logger.logError("Uploader", "unknown error");
            listener.onFailure(task, 112, "unknown error");
            return;
        }
        // wait until the upload callback reports success or failure
        try {
            // An interrupt only ends the wait; the code below still runs.
            uploadDone.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.logVerbose("Uploader", "wait is over:" + needThumb);
        // The thumbnail upload runs on this same thread after the main upload.
        if (needThumb) {
            uploadThumb(task.path, thumbCallback, token.fileId);
        }

    }

    /**
     * The provider name is used only in the log line. The recorder is given <external
     * storage>/zapya/.tmp; if its constructor throws IOException, null is passed instead. The
     * upload goes to the host setting over plain http.
     */
    private void uploadFile(final File file, String key, final UploadToken token,
            final UploadListener listener, HashMap<String, String> params, final boolean isThumb,
            int provider) {
        String providerName = "qiniu";
        if (provider == 2) {
            providerName = "chinacache";
        } else if (provider == 3) {
            providerName = "chinanetcenter";
        }
        Logger.logInfo("Uploader", "upload to " + providerName + " " + file.getAbsolutePath());
        // The recorder keeps the SDK's upload records in that directory, under names made by the
        // key generator below.
        com.qiniu.android.storage.persistent.FileRecorder recorder;
        try {
            recorder = new com.qiniu.android.storage.persistent.FileRecorder(Environment.getExternalStorageDirectory()
                    .toString() + "/zapya/.tmp");
        } catch (IOException e1) {
            e1.printStackTrace();
            recorder = null;
        }
        com.qiniu.android.storage.KeyGenerator keyGenerator = new com.qiniu.android.storage.KeyGenerator() {
            @Override
            public String gen(String path, File f) {
                // The key here is md5(path + file path).
                return Md5Util.md5(path + f.getAbsolutePath());
            }
        };
        // The SDK's own upload statistics would go to its maker's log host: keep them local.
        com.qiniu.android.collect.Config.isUpload = false;
        // FixedZone with the single host from ApiUrls sends every request to that host.
        com.qiniu.android.storage.UploadManager uploadManager = new com.qiniu.android.storage.UploadManager(
                new com.qiniu.android.storage.Configuration.Builder().recorder(recorder, keyGenerator)
                        .zone(new com.qiniu.android.common.FixedZone(new String[]{ApiUrls.getHost()}))
                        .useHttps(false).build());
        uploadManager.put(file, key, token.uploadToken, new com.qiniu.android.storage.UpCompletionHandler() {

            @Override
            public void complete(String key, com.qiniu.android.http.ResponseInfo rinfo, JSONObject response) {
                Logger.logDebug("Uploader", (isThumb ? "thumb:" : "upload:") + rinfo.toString()
                        + (",\njson:" + response));
                // With no response body, the code reports 112 when the network is broken and
                // otherwise passes the status code.
                if (response == null) {
                    if (rinfo.isNetworkBroken()) {
                        listener.onFailure(task, 112, "network error while upload");
                    } else {
                        listener.onFailure(task, rinfo.statusCode, "response is null!");
                    }
                    return;
                }
                if (rinfo.isOK()) {
                    // Provider 3 wraps the result as a JSON string under "response". If that
                    // string cannot be parsed the outer object is kept, and a missing "u" then
                    // leads to failure 114.
                    if (token.provider == 3) {
                        String temp = response.optString("response");
                        try {
                            response = new JSONObject(temp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A thumbnail result sets only the thumb URL. A main result sets the URL,
                    // expiry and thumb URL from "u", "ep@" and "imgu".
                    if (isThumb) {
                        task.setThumbUrl(response.optString("u"));
                    } else {
                        task.setUrl(response.optString("u", null));
                        task.expireTime = response.optLong("ep@");
                        task.setThumbUrl(response.optString("imgu", null));
                        // A success reply without "u" is a failure, and onComplete is not called.
                        if (task.url == null) {
                            listener.onFailure(task, 114, "url is null");
                            return;
                        }
                    }
                    listener.onComplete(task);
                } else {
                    Logger.logWarn("Uploader", (isThumb ? "thumb:" : "upload:") + rinfo.toString()
                            + (",\njson:" + response));
                    listener.onFailure(task, rinfo.statusCode, rinfo.error);

                }
            }
        }, new com.qiniu.android.storage.UploadOptions(params, null, false, new com.qiniu.android.storage.UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                // The raw fraction is passed on; the listener does any scaling or pinning.
                listener.onProgress(task, percent);
            }

        }, listener));
    }

    /**
     * Returns through listener.onComplete whenever no thumbnail can be made or found, so the main
     * upload result stands.
     */
    private void uploadThumb(String key, UploadListener callback, long fileId) {
        // key is the task's file path, which makeThumb turns into a bitmap source.
        String thumbPath = makeThumb(key);
        if (thumbPath == null) {
            listener.onComplete(task);
            return;
        }
        File file = StorageFiles.fromPath(thumbPath);
        if (!file.exists()) {
            Logger.logError("Uploader", "thumb:" + thumbPath + " doesn't exist");
            listener.onComplete(task);
            return;
        }
        // The thumbnail key is its file md5 with no extension, unlike the main file's key.
        String thumbKey = Md5Util.fileMd5Cached(thumbPath);
        long size = file.length();
        // The fileId of the main upload's token is passed along with the thumbnail request.
        UploadToken thumbToken = TokenRequester.requestToken(context, size, thumbKey, task, 3, true, fileId);
        Logger.logError("Uploader", "thumb get token:" + thumbToken);
        // When the token already has an upload URL, its imageUrl is used directly and no transfer
        // happens.
        if (thumbToken.uploadUrl != null) {
            task.setThumbUrl(thumbToken.imageUrl);
            callback.onComplete(task);
        } else if (thumbToken.uploadToken != null && thumbToken.provider == 1) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("x:filename", task.title + "-thumb.jpg");
            uploadFile(file, thumbKey, thumbToken, callback, params, true, thumbToken.provider);
        } else if (thumbToken.uploadToken != null && thumbToken.provider == 2) {
            Logger.logWarn("Uploader", "upload unsupported:" + thumbToken.rawJson);
            listener.onComplete(task);
            return;
        } else {
            if (thumbToken == null || thumbToken.error != null) {
                Logger.logError("Uploader", "thumb get token:" + thumbToken.error);
                listener.onComplete(task);
                return;
            }
            listener.onComplete(task);
        }
    }

    /**
     * Returns null when no bitmap is made: for apps, audio with audioId 0, unknown categories, or
     * when a loader returns null.
     */
    private String makeThumb(String filePath) {
        Bitmap result = null;
        String thumbPath = null;
        if ("image".equals(task.category)) {
            result = ThumbnailLoader.getInstance().getThumbnail(filePath);
        } else if ("video".equals(task.category)) {
            result = ThumbnailLoader.getInstance().getVideoThumbnail(filePath, false);
        } else if ("app".equals(task.category)) {
            // apps get no thumbnail
        } else if ("audio".equals(task.category) && task.audioId != 0) {
            result = AlbumArtTask.loadAlbumArt(task.audioId);
        }
        if (result != null) {
            String thumbDir = PathManager.getInstance().getCacheDir() + File.separator + "thumb";
            File file = StorageFiles.fromPath(thumbDir);
            file.mkdirs();
            thumbPath = PathManager.buildHashedPath(filePath, thumbDir);
            // saveBitmap swallows its failures, so the path is returned even if no file was
            // written; uploadThumb's exists check covers that case.
            saveBitmap(thumbPath, result); // .PNG
        }
        return thumbPath;
    }

    /**
     * Writes the bitmap as PNG, where the quality value 100 has no effect. If compression or
     * writing fails, the partly written file is deleted. If createNewFile throws, nothing is
     * written.
     */
    private void saveBitmap(String fileName, Bitmap bitmap) {
        File f = StorageFiles.fromPath(fileName);
        try {
            f.createNewFile();
        } catch (IOException e) {
            return;
        }
        OutputStream os = null;
        try {
            os = FileStreams.openForWrite(f);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("compress failed");
            }
            os.flush();
        } catch (Exception e) {
            f.delete();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
