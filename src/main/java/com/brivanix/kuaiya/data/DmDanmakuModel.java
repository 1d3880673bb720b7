/*
 * Builds danmaku records from org.json input, copying the short keys into fields and taking
 * sender, pool and hash from the comma-separated content. An optional nested object becomes the
 * Author. The SerializedName tags map the same short keys for Gson.
 */
package com.brivanix.kuaiya.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DmDanmakuModel implements Serializable {
    @SerializedName("m")
    public String message;
    @SerializedName("c")
    public String content;
    public String sender;
    public String pool;
    public String hash;

    @SerializedName("is_sp")
    public boolean isSpecial = false;
    @SerializedName("spt")
    public int sendTime;

    public Author author;

    /**
     * Returns null only for a null array. Entries that are not JSON objects come back from
     * optJSONObject as null and are skipped, so the list can be shorter than the array.
     */
    public static List<DmDanmakuModel> parseList(JSONArray ja) {
        if (ja == null) {
            return null;
        }
        List<DmDanmakuModel> list = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            DmDanmakuModel model = parse(ja.optJSONObject(i));
            if (model != null) {
                list.add(model);
            }
        }
        return list;
    }

    public static DmDanmakuModel parse(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        DmDanmakuModel model = new DmDanmakuModel();
        // The opt getters give an empty string, 0 or false for missing keys, so these fields are
        // never null after parse.
        model.content = jo.optString("c");
        model.message = jo.optString("m");
        model.sendTime = jo.optInt("spt");
        model.isSpecial = jo.optBoolean("is_sp");
        // author stays null unless the "pa" key holds an object.
        JSONObject pa = jo.optJSONObject("pa");
        if (pa != null) {
            model.author = new Author(pa.optString("m"), pa.optString("u"));
        }

        // Needs at least seven fields: "a,b,c,d,e,f,g" yields sender "e", pool "f" and hash "g".
        // With fewer fields all three stay null; split also drops trailing empty fields, so
        // "a,b,c,d,e,f," counts as six.
        if (!TextUtils.isEmpty(model.content)) {
            String[] cs = model.content.split(",");
            if (cs.length > 6) {
                model.sender = cs[4];
                model.pool = cs[5];
                model.hash = cs[6];
            }
        }
        return model;
    }

    public static class Author {
        @SerializedName("m")
        public String content;
        @SerializedName("u")
        public String userName;

        public Author(String content, String userName) {
            this.content = content;
            this.userName = userName;
        }
    }
}
