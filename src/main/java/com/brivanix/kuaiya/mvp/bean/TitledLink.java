/*
 * Holds a title, thumbnail address and link that Gson maps from the keys ti, tu and url.
 */
package com.brivanix.kuaiya.mvp.bean;

import com.google.gson.annotations.SerializedName;

public class TitledLink {
    @SerializedName("ti")
    public String title;

    @SerializedName("tu")
    public String thumbUrl;

    @SerializedName("url")
    public String url;
}
