/*
 * Holds one discovery-stream item as Gson fills it from short JSON keys mapped by @SerializedName,
 * plus a like flag and a section name normalised through SectionNames.
 */
package com.brivanix.kuaiya.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiscoverStreamDataModel implements Serializable {
    @SerializedName("resId")
    public long resId;
    /**
     * gif图
     */
    @SerializedName("gif")
    public String gif;
    @SerializedName("tu")
    public String thumbUrl;

    @SerializedName("n")
    public String name;
    @SerializedName("sco")
    public float score;
    @SerializedName("cc")
    public int commentCount;
    @SerializedName("sc")
    public int supportCount;
    @SerializedName("du")
    public int duration;
    @SerializedName("uid")
    public String userId;
    /**
     * Has no annotation, so Gson maps it under its own field name.
     */
    public int position;

    @SerializedName("sn")
    public String sectionName;

    @SerializedName("murl")
    public String mUrl;

    /**
     * 如果分数小于0说明表示没有份数。
     */
    public boolean hasScore() {
        // Zero counts as a score; only negative values, such as -1, mean there is none.
        return score >= 0;
    }

    public String getScore() {
        return String.valueOf(score);
    }

    /**
     * Read from the is_sp key and reached only through isZan and setZan.
     */
    @SerializedName("is_sp")
    private boolean isZan;

    public boolean isZan() {
        return isZan;
    }

    public void setZan(boolean zan) {
        isZan = zan;
    }

    public String getBaseName() {
        return SectionNames.toBaseName(sectionName);
    }
}
