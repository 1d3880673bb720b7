/*
 * Pairs a home entry's "id" with its nested "resource" RecommendModel, both read through Gson.
 */
package com.brivanix.kuaiya.data;

import com.brivanix.kuaiya.data.video.RecommendModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HomeDataModel implements Serializable {
    @SerializedName("resource")
    public RecommendModel resource;

    @SerializedName("id")
    public String homeId;
}
