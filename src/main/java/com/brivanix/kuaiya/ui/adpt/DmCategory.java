/*
 * Carries a file category together with a display type, title and icon across a Parcel. CREATOR
 * rebuilds an instance by reading back the five values that writeToParcel writes.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivanix.library.file.DmFileCategory;

/**
 * File category that also carries a display type, title and icon. Only primaryType and
 * secondaryType take part in equality and hashing.
 */
public class DmCategory extends DmFileCategory implements Parcelable {

    public static final Parcelable.Creator<DmCategory> CREATOR = new Parcelable.Creator<DmCategory>() {

        @Override
        public DmCategory createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public DmCategory[] newArray(int size) {
            return newArrayOf(size);
        }

        public DmCategory readFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the reads follow the write order:
            // primaryType, secondaryType, type, title, icon. Changing only one side would scramble
            // the fields.
            return new DmCategory(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(),
                    parcel.readInt());
        }

        public DmCategory[] newArrayOf(int size) {
            return new DmCategory[size];
        }

    };

    private int type;

    public DmCategory(int mainCate, int subCate, int type) {
        super(mainCate, subCate);

        this.type = type;
    }

    public DmCategory(int mainCate, int subCate, int type, String title) {
        // Without an icon, the stored icon is 0.
        this(mainCate, subCate, type, title, 0);
    }

    public DmCategory(int mainCate, int subCate, int type, String title, int icon) {
        this(mainCate, subCate, type);

        this.title = title;
        this.icon = icon;
    }

    private boolean checked = true;

    @Override
    public String toString() {

        // The checks run in this order, so a category matching several tests reports the first
        // one; otherwise the two type numbers are printed, for example "3, 7".
        if (isCamera()) {
            return "camera";
        } else if (isGallery()) {
            return "gallery";
        } else if (isVideo()) {
            return "video";
        } else {
            return primaryType + ", " + secondaryType;
        }
    }

    @Override
    public int hashCode() {
        // Built only from the two fields that equals compares, so equal categories share a hash;
        // for example, primary 2 and secondary 5 give 205.
        return primaryType * 100 + secondaryType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof DmCategory) {
            DmCategory c = (DmCategory) obj;

            if (primaryType == c.primaryType && secondaryType == c.secondaryType) {
                result = true;
            }
        }

        return result;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the result is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(primaryType);
        dest.writeInt(secondaryType);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeInt(icon);
    }

}
