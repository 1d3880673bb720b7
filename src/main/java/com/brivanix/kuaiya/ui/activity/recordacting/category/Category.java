package com.brivanix.kuaiya.ui.activity.recordacting.category;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the short JSON keys "n", "id" and "tu" onto these fields, and toJson2 and fromJson2
 * use the same keys.
 */
public class Category {

    @SerializedName("n")
    public String name;

    @SerializedName("id")
    public int id;

    @SerializedName("tu")
    public String thumbnailUrl;


    public String toJson2() {
        return new Gson().toJson(this);
    }

    public static Category fromJson2(String json) {
        return new Gson().fromJson(json, Category.class);
    }
}
