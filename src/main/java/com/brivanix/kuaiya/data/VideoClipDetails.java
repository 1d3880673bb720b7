/*
 * Parses clip details with Gson for the tagged fields, then fills in the two roles by hand from
 * the "rl" object, whose keys are the role names and whose values are the counts.
 */
package com.brivanix.kuaiya.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoClipDetails implements Serializable {
    @SerializedName("id")
    public long clipId;
    @SerializedName("t")
    public String title;
    @SerializedName("de")
    public String description;
    @SerializedName("u")
    public String url;

    @SerializedName("pl")
    public VideoClipInfo[] parts;

    @SerializedName("c")
    public int category;

    @SerializedName("du")
    public long duration;

    @SerializedName("th")
    public String thumbnail;

    /**
     * Starts as two empty roles; parse replaces it with another two-element array, so indexes 0
     * and 1 are present even when "rl" is missing.
     */
    public Role[] roles = {new Role(), new Role()};

    // Reads up to two name/count pairs from the "rl" object
    private static Role[] parseRoles(JSONObject jo) {
        Role[] roles = {new Role(), new Role()};

        // A null object makes jo.keys() throw, and the catch returns two empty roles. A value that
        // is not an int stops parsing with that role's name already set and its count at 0:
        // {"a":"x"} gives a/0 and an empty second role. Keys after the second are ignored.
        try {
            Iterator<String> it = jo.keys();
            if (it.hasNext()) {
                String key = it.next();
                roles[0].name = key;
                roles[0].count = jo.getInt(key);
            }

            if (it.hasNext()) {
                String key = it.next();
                roles[1].name = key;
                roles[1].count = jo.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return roles;
    }

    public static VideoClipDetails parse(JSONObject jo) {
        VideoClipDetails model = new Gson().fromJson(jo.toString(), VideoClipDetails.class);
        model.roles = parseRoles(jo.optJSONObject("rl"));
        return model;
    }

    public static ArrayList<VideoClipDetails> parseList(JSONArray ja) {
        ArrayList<VideoClipDetails> list = new ArrayList<>();
        for(int i=0; i < ja.length(); i++) {
            list.add(parse(ja.optJSONObject(i)));
        }
        return list;
    }
}
