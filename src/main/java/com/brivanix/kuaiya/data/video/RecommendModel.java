/*
 * Describes one recommended item that Gson reads from short JSON keys, plus a view type set
 * afterwards that decides how the item is classified. Display helpers turn counts, the score and
 * the source name into text.
 */
package com.brivanix.kuaiya.data.video;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecommendModel implements ViewTypeItem, Serializable {
    @SerializedName("id")
    public String recommendId;

    @SerializedName("n")
    public String name;
    @SerializedName("p")
    public String programName;

    @SerializedName("c")
    public String cover;
    @SerializedName("murl")
    public String mediaUrl;
    @SerializedName("u")
    public String url;
    @SerializedName("s")
    public long size;

    @SerializedName("a")
    public String author;
    @SerializedName("sn")
    public String sourceName;

    @SerializedName("wt")
    public int weight;

    @SerializedName("tp")
    public int type;
    @SerializedName("du")
    public int duration;
    @SerializedName("cc")
    public int chapterCount;
    @SerializedName("sc")
    public int subCount;
    @SerializedName("sco")
    public float score;
    @SerializedName("is_sp")
    public boolean isSpecial;

    @SerializedName("uid")
    public String userId;

    @SerializedName("gif")
    public String gifUrl;

    @SerializedName("tu")
    public String thumbnailUrl;

    @SerializedName("resId")
    public String resourceId;

    @SerializedName("dt")
    public long date;

    /**
     * -1 means unset. This field has no SerializedName, so Gson matches it on the key "viewType"
     * if that key is present.
     */
    private int viewType = -1;

    public void setViewType(int type) {
        viewType = type;
    }

    @Override
    public int getViewType() {
        // An unset value reports 0, but the checks below test the raw field, so an unset item is
        // not playable even though getViewType returns 0.
        return viewType != -1 ? viewType : 0;
    }

    public boolean isPlayable() {
        return viewType == 0 || viewType == 1 || viewType == 2;
    }

    public boolean isClip() {
        return viewType == 7;
    }

    public boolean isLive() {
        return viewType == 4 || viewType == 5;
    }

    public String getSubCountText() {
        return String.valueOf(subCount);
    }

    public String getChapterCountText() {
        return String.valueOf(chapterCount);
    }

    public String getWeightText() {
        return String.valueOf(weight);
    }

    /**
     * The default of 0 counts as a score; only negative values such as -1 hide it.
     */
    public boolean hasScore() {
        return score >= 0;
    }

    public String getScoreText() {
        // Float text always has a decimal part: 8f gives "8.0" and 8.5f gives "8.5".
        return String.valueOf(score);
    }

    /**
     * Strips the "来自：" prefix and wraps the source name in 《》, cut to 30 characters.
     */
    public String getSourceTitle() {
        // A null or empty sourceName is returned unchanged. For example, "来自：《ABC》" loses the
        // prefix and both brackets and is wrapped again as "《ABC》", while a 35-character title
        // keeps its first 30 characters plus "..." inside the brackets. Only one leading and one
        // trailing bracket are removed.
        String name = this.sourceName;
        if (!TextUtils.isEmpty(sourceName)) {
            String title = sourceName.replaceAll("来自：", "");
            if (title.startsWith("《")) {
                title = title.substring(1);
            }
            if (title.endsWith("》")) {
                title = title.substring(0, title.length() - 1);
            }
            if (title.length() > 30) {
                name = "《" + title.substring(0, 30) + "..." + "》";
            } else {
                name = "《" + title + "》";
            }
        }
        return name;
    }
}
