package com.brivanix.kuaiya.ui.activity.recordacting.category;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the short JSON keys "n", "id" and "tu" onto these fields, and toJson and fromJson
 * use the same keys.
 */
public class Category {

    @SerializedName("n")
    public String name;

    @SerializedName("id")
    public int id;

    @SerializedName("tu")
    public String thumbnailUrl;


    public String toJson() {
        return new Gson().toJson(this);
    }

    public static Category fromJson(String json) {
        return new Gson().fromJson(json, Category.class);
    }
}
