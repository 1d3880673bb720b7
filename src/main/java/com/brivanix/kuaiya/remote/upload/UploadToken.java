/*
 * Holds the result of a token request, either a Throwable or the fields read from a JSON reply. A
 * provider of -1 means no usable token, and Uploader then requests a new one. toString returns the
 * raw JSON, which TransferTask stores and later parses back through the JSON constructor.
 */
package com.brivanix.kuaiya.remote.upload;

import org.json.JSONObject;

public class UploadToken {
    public Throwable error;

    /**
     * rawJson stays null here, so toString returns null for an error token.
     */
    public UploadToken(Throwable error) {
        this.error = error;
        this.provider = -1;
    }

    /**
     * Missing string fields stay null. Missing "ep@", "p" and "fid" become 0, so fileId is 0
     * rather than -1 when the key is absent.
     */
    public UploadToken(JSONObject tokenJson) {
        if (tokenJson != null) {
            if (tokenJson.has("errorCode")) {
                this.errorCode = tokenJson.optInt("errorCode");
                this.errorMsg = tokenJson.optString("errorMsg");
            }
            this.rawJson = tokenJson.toString();
            this.uploadUrl = tokenJson.optString("url", null);
            this.tokenExpireTime = tokenJson.optLong("ep@");
            this.imageUrl = tokenJson.optString("imgu", null);
            this.uploadToken = tokenJson.optString("token", null);
            this.provider = tokenJson.optInt("p");
            this.fileId = tokenJson.optLong("fid");
        } else {
            this.provider = -1;
        }

    }

    public int provider = -1;

    public String uploadToken;

    public String uploadUrl;

    public String imageUrl;

    public long tokenExpireTime;

    public int errorCode = 0;

    public long fileId = -1;

    public String errorMsg;

    public String rawJson;

    @Override
    public String toString() {
        return rawJson;
    }
}
