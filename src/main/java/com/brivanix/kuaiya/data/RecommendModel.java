/*
 * Holds one recommended item as Gson fills it from short JSON keys. Like and selection flags and a
 * local path are kept beside the server fields, and the base name is normalised through
 * SectionNames.
 */
package com.brivanix.kuaiya.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecommendModel implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("n")
    public String name;

    @SerializedName("sn")
    public String baseName;

    @SerializedName("dt")
    public long date;

    @SerializedName("s")
    public int size;

    @SerializedName("p")
    public String path;

    @SerializedName("u")
    public String url;

    @SerializedName("ac")
    public int ac;

    @SerializedName("tu")
    public String thumbUrl;

    @SerializedName("murl")
    public String mUrl;

    @SerializedName("cc")
    public int commentCount;

    @SerializedName("uid")
    public String uid;

    @SerializedName("desc")
    public String desc;

    @SerializedName("sc")
    public int supportCount;

    @SerializedName("content")
    public String content;

    @SerializedName("t")
    public String thumb;

    /// 视频时长
    @SerializedName("du")
    public int duration;

    @SerializedName("c")
    public String category;

    @SerializedName("gif")
    public String gif;

    @SerializedName("resId")
    public String resId;

    @SerializedName("sco")
    public float score;

    /**
     * 如果分数小于0说明表示没有份数。
     */
    public boolean hasScore() {
        // Only a negative score, such as -1, means there is none; zero is a real score.
        return score >= 0;
    }

    public String getScore() {
        return String.valueOf(score);
    }

    @SerializedName("status")
    public int status;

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

    /**
     * Has no annotation, so Gson would fill it from a key named isSelect; otherwise it changes
     * only through setSelect.
     */
    private boolean isSelect;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Also unannotated, so Gson maps it by its field name.
     */
    public String mLocalPath;   // 本地路径

    public String getBaseName() {
        return SectionNames.toBaseName(baseName);
    }
}
