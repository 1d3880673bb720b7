/*
 * Asks the server's upload check endpoint for an upload token, waiting synchronously on a Volley
 * request. The query carries file size, key, type and a patch flag with offset. The JSON answer,
 * or the error that ended the request, is wrapped in an UploadToken, so every path returns a new
 * token object. Callers block for up to 30 seconds.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.log.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TokenRequester {
    private static String buildApiUrl(String what) {
        return ApiUrls.buildUrl(what);
    }


    public static UploadToken requestToken(Context context,
                                           long fileLength,
                                           String md5,
                                           TransferTask task,
                                           int type, boolean patch, long offset) {
        // Both public overloads pass no package name and version 0, so they never add the pkg and
        // v parameters.
        return fetchToken(context, fileLength, md5, null, 0,type, patch, offset);
    }

    public static UploadToken requestToken(Context context, long fileLength, String md5, int type, boolean patch, long offset) {
        return fetchToken(context,fileLength, md5, null, 0, type, patch, offset);
    }

    private static UploadToken fetchToken(Context context, long length, String md5, String pkgName, int vercode, int type,  boolean patch, long offset) {
        // Example: length 2048, key abc, type 1 and no patch give
        // /v3/upload/check?fsize=2048&key=abc&t=1&p=1 on the API base URL.
        String queryUrl = buildApiUrl("/v3/upload/check?fsize=");
        queryUrl += length;
        queryUrl += "&key=";
        queryUrl += md5;
        queryUrl += "&t=" + type;
        if (!patch && !TextUtils.isEmpty(pkgName)) {
            queryUrl += "&pkg=" + pkgName;
            queryUrl += "&v=" + vercode;
        }
        // p=1 is sent either way; patching only adds fid with the offset, so offset 512 gives
        // &p=1&fid=512.
        if (patch) {
            queryUrl += "&p=1&fid=" + offset;
        } else {
            queryUrl += "&p=1";
        }
        Logger.logDebug("Morgan", "get token:" + queryUrl);
        RequestQueue requestQueue = RequestQueues.get(context);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future is both the success and the error listener, so get returns the JSON or throws
        // ExecutionException carrying the Volley error.
        HeaderJsonObjectRequest jsonObjectRequest = new HeaderJsonObjectRequest(queryUrl, null, future, future);
        jsonObjectRequest.setHeaders(NetworkHelper.getRequestHeaders(context));
        requestQueue.add(jsonObjectRequest);
        try {
            // Waits at most 30 seconds; a timeout or interrupt lands in the generic catch below.
            JSONObject response = future.get(30, TimeUnit.SECONDS);
            Logger.logDebug("Morgan", "UploadToken: " + response);
            return new UploadToken(response);

        } catch (ExecutionException e) {
            Logger.logErrorWithException("Morgan", "get Token", e);
            // The Volley error inside the ExecutionException is unwrapped so UploadToken gets the
            // real cause; without a cause the wrapper itself is used.
            Throwable cause = e.getCause();
            if (cause instanceof NoConnectionError) {
                Log.e("Morgan", "no connection");
            }
            if (cause != null) {
                return new UploadToken(cause);
            } else {
                return new UploadToken(e);
            }
        } catch (Exception e) {
            Log.e("Morgan", "getUploadToken error", e);
            return new UploadToken(e);
        }
    }

}
