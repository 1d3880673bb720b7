/*
 * Reads shared files from the "files" array of a JSON object and converts each entry with Gson
 * through the short SerializedName keys. Only the first file gets the outer object's "date".
 */
package com.brivanix.kuaiya.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFile {
    @SerializedName("n")
    public String name;
    @SerializedName("u")
    public String url;

    @SerializedName("tu")
    public String thumbnailUrl;

    @SerializedName("du")
    public int duration;

    @SerializedName("_id")
    public String fileId;

    @SerializedName("uid")
    public String userId;

    @SerializedName("desc")
    public String description;

    @SerializedName("p")
    public String preview;

    public String date;

    /**
     * A missing "files" array gives an empty list. An element that is not an object makes
     * getJSONObject throw, and the catch skips it; if that element is index 0, no file gets the
     * date.
     */
    public static List<ShareFile> parseList(JSONObject jo) {
        JSONArray ja = jo.optJSONArray("files");
        ArrayList<ShareFile> list = new ArrayList<>();

        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject file;
                try {
                    if ((file = ja.getJSONObject(i)) != null) {
                        ShareFile f = parse(file);
                        if (i == 0) {
                            // optString gives an empty string when "date" is absent. The result
                            // replaces any date that Gson read from the file entry itself.
                            f.date = jo.optString("date");
                        }
                        list.add(f);
                    }
                } catch (JSONException e) {
                }


            }
        }

        return list;
    }

    public static ShareFile parse(JSONObject jo) {
        return new Gson().fromJson(jo.toString(), ShareFile.class);
    }
}
