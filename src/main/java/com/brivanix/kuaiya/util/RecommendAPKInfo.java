/*
 * Holds the version code, version name, package name and file path of an APK. The object can be
 * passed between components as a Parcelable and converted to and from a JSON string with the same
 * four keys. isFileExist checks that the path names an existing regular file.
 */
package com.brivanix.kuaiya.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivanix.library.storage.StorageFiles;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAPKInfo implements Parcelable {

    public int verCode;
    public String verName;
    public String pkgName;
    public String path;

    public RecommendAPKInfo() {
    }

    /**
     * Fields are read in the same order that writeToParcel writes them; changing the order on only
     * one side would shift every value after the change.
     */
    protected RecommendAPKInfo(Parcel in) {
        verCode = in.readInt();
        verName = in.readString();
        pkgName = in.readString();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(verCode);
        dest.writeString(verName);
        dest.writeString(pkgName);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecommendAPKInfo> CREATOR = new Creator<RecommendAPKInfo>() {
        @Override
        public RecommendAPKInfo createFromParcel(Parcel in) {
            return new RecommendAPKInfo(in);
        }

        @Override
        public RecommendAPKInfo[] newArray(int size) {
            return new RecommendAPKInfo[size];
        }
    };

    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("verCode", this.verCode);
        jsonObject.put("verName", this.verName);
        jsonObject.put("pkgName", this.pkgName);
        jsonObject.put("path", this.path);
        return jsonObject.toString();
    }

    /**
     * Null or empty input returns null, while malformed JSON throws; missing keys fall back to the
     * optInt and optString defaults, 0 and an empty string.
     */
    public static RecommendAPKInfo parseObject(String data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        RecommendAPKInfo info = new RecommendAPKInfo();
        JSONObject jsonObject = new JSONObject(data);
        info.verCode = jsonObject.optInt("verCode");
        info.verName = jsonObject.optString("verName");
        info.pkgName = jsonObject.optString("pkgName");
        info.path = jsonObject.optString("path");

        return info;
    }

    public boolean isFileExist() {
        // An empty path counts as absent without touching the file system, and a path that names a
        // directory also returns false.
        if (TextUtils.isEmpty(this.path)) {
            return false;
        } else {
            File file = StorageFiles.fromPath(this.path);
            return file.exists() && !file.isDirectory();
        }
    }
}
