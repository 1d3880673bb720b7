package com.brivanix.kuaiya.data;

import com.google.gson.annotations.SerializedName;

/**
 * One published work as the recording screens fill it in. The JSON names are the keys
 * RecommendRemote.toJson writes, so a project's stored submit JSON reads back into this bean.
 */
public class DmRecommendAddBean {
    @SerializedName("fname")
    public String fileName;
    @SerializedName("sn")
    public String name;
    @SerializedName("fsize")
    public long fileSize;
    @SerializedName("thumb")
    public String thumbUrl;
    @SerializedName("dura")
    public int duration;
    @SerializedName("url")
    public String sourceUrl;
    @SerializedName("category")
    public String category;
    @SerializedName("desc")
    public String desc;
    @SerializedName("kid")
    public String kid;
    @SerializedName("type")
    public int dataType;
    @SerializedName("rid")
    public String rid;
    /** The crop parameters JSON with its "ovs" segment list. */
    @SerializedName("ext")
    public String data;
    @SerializedName("gif")
    public String gifPath;
    @SerializedName("sco")
    public float score;
    @SerializedName("status")
    public int status;
    public String title;
    public String coverUrl;
    public String clipId;
    public long cropStart;
    public long cropDuration;
}
