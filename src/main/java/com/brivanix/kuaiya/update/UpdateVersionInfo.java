/*
 * Holds one app update description and moves it between three forms: an XML stream from the update
 * server, a JSON file written by saveToFile, and a Parcel for passing in intents. The parcel and
 * file forms share toJson and fromJson; the file adds a wrapper whose fv field says whether its
 * data field holds DataCodec-encoded JSON. shouldAbolish, recordAbolish and getWarnText combine
 * abolishVersion and abolishTimes with the installed version code and a per-version counter kept
 * in AppSettings.
 */
package com.brivanix.kuaiya.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UpdateVersionInfo implements Parcelable {
    public String versionName;
    /**
     * abolish if versionCode is less equal to it.
     */
    public long abolishVersion;
    /**
     * max number of times to abolish.
     */
    public int abolishTimes;
    public String description;
    public long versionCode;
    public String downloadUrl;
    /**
     * Compared with the saved value to decide whether warn texts must be fetched again.
     */
    public int warnTextVersion;
    public String warnTextUrl;
    public LocalizedTexts warnText;

    /**
     * Set by UpdateTask.loadUpdateInfo when the info comes from, or matches, the locally saved
     * copy; carried by the parcel but not written by saveToFile.
     */
    public boolean forced;

    /**
     * True after every constructor; only the XML tag A can clear it, and toJson does not store it.
     */
    public boolean autoUpdateAllowed;

    /**
     * Written by neither toJson nor the parcel.
     */
    public boolean fromCache;

    /**
     * Reads the server's XML reply; the tags VERNAME through V- match case-insensitively, the
     * short tags only exactly. A number that fails to parse throws out of the constructor.
     */
    public UpdateVersionInfo(InputStream is) throws Exception {
        autoUpdateAllowed = true;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
            switch (eventCode) {
                case XmlPullParser.START_TAG:
                    if ("VERNAME".equalsIgnoreCase(parser.getName())) {
                        versionName = parser.nextText();
                    } else if ("VERCODE".equalsIgnoreCase(parser.getName())) {
                        versionCode = Long.parseLong(parser.nextText());
                    } else if ("URL".equalsIgnoreCase(parser.getName())) {
                        downloadUrl = parser.nextText();
                    } else if ("DESC".equalsIgnoreCase(parser.getName())) {
                        description = parser.nextText();
                    } else if ("V-".equalsIgnoreCase(parser.getName())) {
                        abolishVersion = Long.parseLong(parser.nextText());
                    } else if ("A".equals(parser.getName())) {
                        // Inverted flag: a value of 0 allows automatic download, any other number
                        // forbids it.
                        autoUpdateAllowed = Integer.parseInt(parser.nextText()) == 0;
                    } else if ("N".equals(parser.getName())) {
                        abolishTimes = Integer.parseInt(parser.nextText());
                    } else if ("TV".equals(parser.getName())) {
                        warnTextVersion = Integer.parseInt(parser.nextText());
                    } else if ("TU".equals(parser.getName())) {
                        warnTextUrl = parser.nextText();
                    }
                    break;
            }
        }
    }

    /**
     * Reads the whole file as JSON; with fv of 1 or more the data field holds DataCodec-encoded
     * JSON, otherwise the top-level object is the data itself. Errors are rethrown after the
     * stream is closed.
     */
    public UpdateVersionInfo(File file) throws Exception {
        autoUpdateAllowed = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            int len;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            buffer = baos.toByteArray();
            // Decoded with the platform default charset, matching the getBytes call in saveToFile.
            JSONObject jo = new JSONObject(new String(buffer));
            int fv = jo.optInt("fv", 0);
            if (fv >= 1) {
                String info = jo.optString("data");
                info = DataCodec.decode(info);
                jo = new JSONObject(info);
            }
            fromJson(jo);
        } catch (Exception e) {
            throw e;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Settings keep a single counter stored as versionCode:count. Example: a stored 118:2 gives 2
     * for v 118 and 0 for any other version; a missing or malformed value also gives 0.
     */
    private int getAbolishCount(int v) {
        String str = AppSettings.getInstance().getString("abolish_version", null);
        if (!TextUtils.isEmpty(str)) {
            String[] sp = str.split(":");
            if (sp != null && sp.length >= 2)
                try {
                    int vc = Integer.valueOf(sp[0]);
                    int times = Integer.valueOf(sp[1]);
                    if (vc == v)
                        return times;
                } catch (Exception e) {
                }
        }
        return 0;
    }

    public boolean shouldAbolish(Context context) {
        int cv = getCurrentVersionCode(context);
        // Example: forced, abolishVersion 120, abolishTimes 3, installed version 118 with a stored
        // count of 3 gives true; a count of 2 gives false.
        return forced && cv <= abolishVersion && getAbolishCount(cv) >= abolishTimes;
    }

    public String getWarnText(Context context) {
        // Texts are offered only while the installed version is at or below abolishVersion;
        // randomText picks among them.
        if (warnText != null && getCurrentVersionCode(context) <= abolishVersion) {
            return warnText.randomText();
        }
        return null;
    }

    public void recordAbolish(Context context) {
        int cv = getCurrentVersionCode(context);
        // Writing a different version code replaces the stored pair, so counting restarts at 1 for
        // each version.
        if (forced && cv <= abolishVersion) {
            int count = getAbolishCount(cv) + 1;
            AppSettings.getInstance().putString("abolish_version", cv + ":" + count);
        }
    }

    public boolean isUpdateAvailable(Context context) {
        // A null description makes the info count as no update even with a higher version code.
        return getCurrentVersionCode(context) < versionCode && description != null;
    }

    private int getCurrentVersionCode(Context context) {
        final PackageManager pManager = context.getPackageManager();
        // If the app's own package cannot be found, Integer.MAX_VALUE is returned, so no version
        // code up to that value counts as newer.
        int currentVersion = Integer.MAX_VALUE;
        PackageInfo pInfo;
        try {
            pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currentVersion;
    }

    /**
     * Overwrites the file with an object holding fv 1 and the encoded JSON under data, the layout
     * the File constructor reads back. Every exception is swallowed, so a failed write gives the
     * caller no signal.
     */
    public void saveToFile(File file) {
        OutputStream os = null;
        try {
            os = FileStreams.openForWrite(file);
            String info = DataCodec.encode(toJson().toString());
            JSONObject wrap = new JSONObject();
            wrap.put("fv", 1);
            wrap.put("data", info);
            byte[] bytes = wrap.toString().getBytes();
            os.write(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * downloadUrl, forced, autoUpdateAllowed and fromCache are not included, so a save and reload
     * loses them; the parcel writes forced separately.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("vn", versionName);
            jo.put("vc", versionCode);
            jo.put("desc", description);
            jo.put("abolish", abolishVersion);
            jo.put("abolish_times", abolishTimes);

            jo.put("warn_text_ver", warnTextVersion);
            jo.put("warn_text_url", warnTextUrl);
            if (warnText != null)
                jo.put("warn_text", warnText.toJson());
        } catch (JSONException e) {
        }
        return jo;
    }

    /**
     * Missing numeric keys become 0; a missing warn_text key throws JSONException, which leaves
     * warnText null.
     */
    private void fromJson(JSONObject jo) {
        versionCode = jo.optLong("vc");
        versionName = jo.optString("vn");
        description = jo.optString("desc");
        abolishVersion = jo.optInt("abolish");
        abolishTimes = jo.optInt("abolish_times");

        warnTextVersion = jo.optInt("warn_text_ver");
        warnTextUrl = jo.optString("warn_text_url");
        try {
            warnText = new LocalizedTexts(jo.getString("warn_text"));
        } catch (JSONException e) {
        }
    }

    /**
     * constructor used for parcelable create
     */
    protected UpdateVersionInfo(Parcel in) {
        // Reads in the order writeToParcel wrote: the JSON string, then the forced flag. Invalid
        // JSON leaves the fields at their defaults but the flag is still read.
        autoUpdateAllowed = true;
        try {
            JSONObject jo = new JSONObject(in.readString());
            fromJson(jo);
        } catch (JSONException e) {
        }
        this.forced = in.readInt() == 1;
    }

    public UpdateVersionInfo() {
        autoUpdateAllowed = true;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes everything toJson covers as one string, followed by forced as 0 or 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JSONObject jo = toJson();
        dest.writeString(jo.toString());
        dest.writeInt(forced ? 1 : 0);
    }

    public static final Creator<UpdateVersionInfo> CREATOR = new Creator<UpdateVersionInfo>() {

        @Override
        public UpdateVersionInfo[] newArray(int size) {
            return new UpdateVersionInfo[size];
        }

        @Override
        public UpdateVersionInfo createFromParcel(Parcel source) {
            return new UpdateVersionInfo(source);
        }
    };
}
