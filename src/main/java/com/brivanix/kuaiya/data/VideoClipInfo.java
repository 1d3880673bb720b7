/*
 * One playable part of a clip, with its url, resolution, width as text and duration, read by Gson
 * from one-letter keys.
 */
package com.brivanix.kuaiya.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoClipInfo implements Serializable {
    @SerializedName("u")
    public String url;
    @SerializedName("r")
    public String resolution;
    @SerializedName("w")
    public String width;
    @SerializedName("d")
    public long duration;
}
