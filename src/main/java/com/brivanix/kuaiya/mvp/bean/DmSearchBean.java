/*
 * Holds one search result that SearchPresenterImpl fills from server JSON through Gson, and that
 * can pass between Android components as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, and CREATOR rebuilds instances from that stream.
 */
package com.brivanix.kuaiya.mvp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DmSearchBean implements Parcelable{
    /**
     * Reads must mirror writeToParcel field for field, because adding a field to one side only
     * shifts every later value. state is not in the stream, so an unparcelled bean starts with
     * state 0.
     */
    protected DmSearchBean(Parcel in) {
        resourceId = in.readString();
        userId = in.readString();
        path = in.readString();
        name = in.readString();
        thumbUrl = in.readString();
        category = in.readInt();
        type = in.readInt();
        url = in.readString();
        size = in.readLong();
        duration = in.readLong();
        extension = in.readString();
        isLong = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
        dest.writeString(userId);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(thumbUrl);
        dest.writeInt(category);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeString(extension);
        dest.writeInt(isLong);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DmSearchBean> CREATOR = new Creator<DmSearchBean>() {
        @Override
        public DmSearchBean createFromParcel(Parcel in) {
            return new DmSearchBean(in);
        }

        @Override
        public DmSearchBean[] newArray(int size) {
            return new DmSearchBean[size];
        }
    };

    /**
     * This field is not written to the Parcel and has no SerializedName, so Gson can fill it only
     * from a key named state.
     */
    public int state = 0;
    @SerializedName("_id")
    public String resourceId;
    @SerializedName("uid")
    public String userId;
    @SerializedName("path")
    public String path;
    /**
     * Gson accepts either key, so {"n":"a"} and {"name":"a"} both set name to a.
     */
    @SerializedName(value = "name", alternate = {"n"})
    public String name;
    @SerializedName(value = "thumb", alternate = {"tu"})
    public String thumbUrl;
    @SerializedName("cat")
    public int category;
    @SerializedName("type")
    public int type;
    @SerializedName(value = "url", alternate = {"u"})
    public String url;
    @SerializedName(value = "size", alternate = {"s"})
    public long size;
    @SerializedName("du")
    public long duration;
    /**
     * With no annotation, Gson reads this from a key named extension.
     */
    public String extension;
    @SerializedName("islong")
    public int isLong;
}
