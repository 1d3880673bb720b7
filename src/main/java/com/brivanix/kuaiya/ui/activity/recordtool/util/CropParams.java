/*
 * Holds crop settings that Gson reads and writes under the JSON keys named in @SerializedName.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.util;

import com.google.gson.annotations.SerializedName;

public class CropParams {

    @SerializedName("sourceUrl")
    public String sourceUrl;
    @SerializedName("cropStart")
    public long cropStart;
    @SerializedName("cropDuration")
    public long cropDuration;

    @SerializedName("big")
    public boolean big;
}
