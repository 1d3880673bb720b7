/*
 * Describes one file category as a mainType/subType pair plus an icon resource id, and lets it
 * travel between components as an Android Parcel. Identity rests on the pair alone, because equals
 * and hashCode ignore icon, description and resId. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.brivanix.kuaiya.adpt;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivanix.library.file.DmFileCategory;

public class DmCategory extends DmFileCategory implements Parcelable {
    private boolean enabled = true;
    private int iconId;

    public DmCategory(int mainType, int subType, int iconId) {
        super(mainType, subType);
        this.iconId = iconId;
    }

    public DmCategory(int mainType, int subType, int iconId, String categoryDesc) {
        this(mainType, subType, iconId, categoryDesc, 0);
    }

    public DmCategory(int mainType, int subType, int iconId, String categoryDesc,
                      int resId) {
        // description and resId are inherited fields, so they are set after the three-argument
        // constructor has run.
        this(mainType, subType, iconId);
        this.description = categoryDesc;
        this.resId = resId;
    }

    @Override
    public String toString() {
        if (isCamera()) {
            return "camera";
        } else if (isGallery()) {
            return "gallery";
        } else if (isVideo()) {
            return "video";
        }
        return mainType + ", " + subType;
    }

    /**
     * Equal pairs give equal hashes, e.g. mainType 3 and subType 5 give 305. Different pairs can
     * share a hash, such as (1, 105) and (2, 5), which both give 205, and equals still tells them
     * apart.
     */
    @Override
    public int hashCode() {
        return mainType * 100 + subType;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DmCategory) {
            DmCategory cat = (DmCategory) o;
            if (mainType == cat.mainType && subType == cat.subType) {
                return true;
            }
        }
        return false;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five values in a fixed order. CREATOR reads them back in the same order, relying on
     * Java evaluating constructor arguments left to right. The enabled flag is not written, so a
     * rebuilt copy starts with true.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mainType);
        out.writeInt(subType);
        out.writeInt(iconId);
        out.writeString(description);
        out.writeInt(resId);
    }

    public static final Creator<DmCategory> CREATOR = new Creator<DmCategory>() {

        @Override
        public DmCategory createFromParcel(Parcel source) {
            return new DmCategory(source.readInt(), source.readInt(),
                    source.readInt(), source.readString(), source.readInt());
        }

        @Override
        public DmCategory[] newArray(int size) {
            return new DmCategory[size];
        }

    };
}
