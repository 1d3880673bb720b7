/*
 * Holds one queued HTTP job and serializes it to the JSON stored in the job table.
 */
package com.brivanix.kuaiya.eventflow;

import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.library.context.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class JobRequest {
    /**
     * Network type name taken at construction, sent as the NT header.
     */
    public String xnetToken;
    public int mode;
    public String uri;
    public String body;
    /**
     * 0 and 2 are stored; 2 sends the raw body by PUT.
     */
    public int action;
    public long rowId;
    private boolean missingUserId = false;
    public boolean newApi;

    /**
     * Set to 10 by insertJob.
     */
    public int retryCount;

    public JobRequest() {
        xnetToken = NetworkHelper.getNetworkTypeName(AppContext.context);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * rowId and retryCount are left out; the row's _id and count column hold them.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", mode);
            jsonObject.put("action", action);
            jsonObject.put("uri", uri);
            jsonObject.put("body", body);
            jsonObject.put("missingUserId", missingUserId);
            jsonObject.put("newApi", newApi);
            jsonObject.put("xnet", xnetToken);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    public void setMissingUserId(boolean b) {
        missingUserId = b;
    }

}
