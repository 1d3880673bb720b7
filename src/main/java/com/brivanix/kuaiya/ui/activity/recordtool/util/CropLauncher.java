/*
 * Opens CropActivity for a search result or a shared file. Each entry point first requires a
 * logged-in session through ChatMessageManager. It then copies the item's fields into a Bundle
 * under fixed keys and starts the activity through PermissionActivity. A JSONException while
 * building the extras only prints a stack trace, and nothing is launched.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.ui.activity.permission.PermissionActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.CropActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CropLauncher {

    public static void launchFromSearchBean(DmSearchBean bean, Activity activity) {
        // Returns without launching anything when checkLoginOrPrompt(true) reports false.
        if (!ChatMessageManager.getInstance(activity).checkLoginOrPrompt(true))
            return;

        try {
            Intent intent = new Intent(activity, CropActivity.class);
            Bundle bundle = buildExtras(bean);
            intent.putExtras(bundle);

            PermissionActivity.launchWithPermissionCheck(activity, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void launchFromItem(ShareFile item, Activity activity) {
        if (!ChatMessageManager.getInstance(activity).checkLoginOrPrompt(true))
            return;

        try {
            Intent intent = new Intent(activity, CropActivity.class);
            Bundle bundle;
            JSONObject kid = new JSONObject();
            // kid is a one-entry JSON object mapping the user id to the preview. org.json's put
            // throws JSONException for a null name, so a null userId ends up in the catch below.
            kid.put(item.userId, item.preview);

            bundle = new Bundle();
            // Same keys as buildExtras, except that no duration is put. url fills both filePath
            // and sourceUrl, and name fills both fname and desc.
            bundle.putString("rid", item.fileId);
            bundle.putString("filePath", item.url);
            bundle.putString("kid", kid.toString());
            bundle.putString("fname", item.name);
            bundle.putString("thumbUrl", item.thumbnailUrl);
            bundle.putString("sourceUrl", item.url);
            bundle.putString("desc", item.name);

            intent.putExtras(bundle);

            PermissionActivity.launchWithPermissionCheck(activity, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the CropActivity extras for a search result. kid maps userId to path, and duration is
     * the only long value. It throws JSONException when kid.put rejects the user id.
     */
    private static Bundle buildExtras(DmSearchBean bean) throws JSONException {
        JSONObject kid = new JSONObject();
        kid.put(bean.userId, bean.path);

        Bundle bundle = new Bundle();
        bundle.putString("rid", bean.resourceId);
        bundle.putString("filePath", bean.url);
        bundle.putString("kid", kid.toString());
        bundle.putString("fname", bean.name);
        bundle.putString("thumbUrl", bean.thumbUrl);
        bundle.putString("sourceUrl", bean.url);
        bundle.putString("desc", bean.name);
        bundle.putLong("duration", bean.duration);

        return bundle;
    }
}
