/*
 * Uploads a local avatar image and reports the resulting URL or an error through UploadCallback.
 * It hashes the file with the upload SDK's Etag and asks TokenRequester for a token. It then
 * either takes a URL straight from that answer or uploads the file with the SDK to the app's API
 * host. The token request blocks, so uploadAvatar belongs on a background thread.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.Context;
import android.util.Log;

import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class AvatarUploader {
    public static void uploadAvatar(Context context, String localFile, final UploadCallback callback) {
        File file = StorageFiles.fromPath(localFile);
        // A missing file is logged and reported through the callback as a failure.
        if (!file.exists()) {
            Logger.logError("Morgan", "avatar:" + localFile + " doesn't exist");
            callback.onFailure("avatar file doesn't exist");
            return;
        }
        String md5 = null;
        try {
            // The Etag serves as the key in both the token request and the upload; if hashing
            // throws, it stays null.
            md5 = com.qiniu.android.utils.Etag.file(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Type 1 without patching; the -1 offset is not sent because patch is false.
        UploadToken uploadToken = TokenRequester.requestToken(context, file.length(), md5, 1,  false, -1);
        if (uploadToken == null) {
            callback.onFailure("get token failed");
            return;
        }
        // A URL in the token answer ends the job at once: onSuccess gets it and no bytes are sent.
        if (uploadToken.uploadUrl != null) {
            callback.onSuccess(uploadToken.uploadUrl);
            return;
        }

        // Only provider 1 with a token uploads. Any other response is reported as a failure.
        if (uploadToken.uploadToken != null && uploadToken.provider == 1) {
            // The SDK's own upload statistics would go to its maker's log host: keep them local.
            com.qiniu.android.collect.Config.isUpload = false;
            // A fixed zone whose only host is the API host sends the upload to the app's own
            // server, over plain HTTP.
            com.qiniu.android.storage.UploadManager uploadManager = new com.qiniu.android.storage.UploadManager(
                    new com.qiniu.android.storage.Configuration.Builder()
                            .zone(new com.qiniu.android.common.FixedZone(new String[]{ApiUrls.getHost()}))
                            .useHttps(false).build());
            HashMap<String, String> headers = new HashMap<String, String>();

            // Every avatar goes up named avatar.jpg, whatever the local file is called.
            headers.put("x-filename", "avatar.jpg");

            uploadManager.put(file, md5, uploadToken.uploadToken,
                    new com.qiniu.android.storage.UpCompletionHandler() {
                        @Override
                        public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                            Log.e("Morgan", info.toString() + ",\n" + response);
                            int statusCode = info.statusCode;
                            if (info.isOK()) {
                                // The URL comes from the response's u field, and optString yields
                                // an empty string when that field is missing.
                                String url = response.optString("u");
                                callback.onSuccess(url);
                            } else {
                                callback.onFailure(info.error);
                            }
                        }
                    }, new com.qiniu.android.storage.UploadOptions(headers, null, false, new com.qiniu.android.storage.UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    // Progress is only logged, never passed to the callback.
                    Log.e("Morgan", "upload:" + key + ": " + percent);
                }
            }, null));
        } else {
            callback.onFailure("get token failed");
        }
    }

    /**
     * Each branch of uploadAvatar ends in one call here; the upload branch makes it from the SDK's
     * completion handler.
     */
    public interface UploadCallback {
        void onSuccess(String url);

        void onFailure(String msg);
    }
}
