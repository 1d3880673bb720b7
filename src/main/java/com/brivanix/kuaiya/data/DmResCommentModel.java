/*
 * Holds one resource entry that can be filled in two ways: by Gson through the @SerializedName
 * keys, or by parseJson from an org.json object. parseJson also unpacks the JSON held in extra
 * into sourceUrl, cropStart and cropDuration. toString goes the other way, writing a small JSON
 * object with the keys a, b, c, d and rid.
 */
package com.brivanix.kuaiya.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DmResCommentModel implements Serializable {
    @SerializedName("id")
    public String commentId;
    /**
     * These two have no annotation, so Gson fills them from keys named commentCount and
     * supportCount, while parseJson reads cc and sc.
     */
    public int commentCount;
    public int supportCount;

    @SerializedName("p")
    public String path;
    @SerializedName("u")
    public String url;
    @SerializedName("murl")
    public String mediaUrl;

    @SerializedName("tu")
    public String thumbUrl;
    @SerializedName("t")
    public String type;
    @SerializedName("c")
    public String category;
    @SerializedName("s")
    public long size;
    @SerializedName("dt")
    public long date;
    public String author;
    @SerializedName("n")
    public String name;
    @SerializedName("desc")
    public String description;

    public String buffer;
    public int watchTime;

    @SerializedName("uid")
    public String userId;
    @SerializedName("ac")
    public int accessCount;
    @SerializedName("sn")
    public String baseName;

    @SerializedName("resId")
    public String resId;

    @SerializedName("gd")
    public String group;

    public String content;
    @SerializedName("ext")
    public String extra;
    @SerializedName("kid")
    public String kidId;
    @SerializedName("is_sp")
    public boolean isSponsored;
    @SerializedName("sco")
    public float score;

    public String getBaseName() {
        // Null passes through unchanged. Otherwise every occurrence of the prefix is removed, so
        // "来自：abc" becomes "abc".
        return baseName == null ? baseName : baseName.replaceAll("来自：", "");
    }

    /**
     * 如果分数小于0说明表示没有份数。
     */
    public boolean hasScore() {
        return score >= 0;
    }

    public String getScore() {
        return String.valueOf(score);
    }

    public long cropDuration;

    public long cropStart;

    public String sourceUrl;

    public DmResCommentModel() {
    }

    public DmResCommentModel(JSONObject json) {
        parseJson(json);
    }

    public String toString() {
        JSONObject obj = new JSONObject();
        // A field that is null leaves its key out, since org.json's put removes a key when given
        // null.
        try {
            obj.put("a", name);
            obj.put("b", category);
            obj.put("c", type);
            obj.put("d", path);
            obj.put("rid", commentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public void parseJson(JSONObject json) {
        // optString without a fallback yields an empty string rather than null for a missing key.
        // author passes null as its fallback, so it alone stays null when the key is absent.
        commentId = json.optString("id");
        name = json.optString("n");
        type = json.optString("t");
        category = json.optString("c");
        path = json.optString("p");
        url = json.optString("u");
        mediaUrl = json.optString("murl");
        thumbUrl = json.optString("tu");
        date = json.optInt("du");
        size = json.optLong("s");
        author = json.optString("a", null);
        commentCount = json.optInt("cc", 0);
        supportCount = json.optInt("sc", 0);
        watchTime = json.optInt("wt", 0);
        userId = json.optString("uid");
        accessCount = json.optInt("ac", 0);
        group = json.optString("gd");
        buffer = json.optString("bf");
        description = json.optString("desc");
        baseName = json.optString("sn");
        content = json.optString("content");
        resId = json.optString("resId");
        extra = json.optString("ext");
        kidId = json.optString("kid");
        isSponsored = json.optBoolean("is_sp");
        // A missing sco gives NaN from optDouble. The float stays NaN, and hasScore then returns
        // false because NaN >= 0 is false.
        score = (float) json.optDouble("sco");
        try {
            Gson gson = new Gson();
            // When extra is empty or not a JSON object, the constructor throws and the exception
            // is only printed. The three crop fields then keep their earlier values.
            JSONObject ext = new JSONObject(extra);
            sourceUrl = ext.optString("sourceUrl");
            cropStart = ext.optLong("cropStart");
            cropDuration = ext.optLong("cropDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
