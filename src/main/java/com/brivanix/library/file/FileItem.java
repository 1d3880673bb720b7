package com.brivanix.library.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivanix.library.util.MediaTypeUtils;

import java.io.Serializable;

/**
 * A file entry with media metadata. It is both Parcelable and Serializable, so any field change
 * touches two wire formats.
 */
public class FileItem extends DmFileCategory implements Parcelable, Serializable {

    /**
     * Keep this fixed; changing it makes previously serialized items fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7667510176996461014L;

    /**
     * Title.
     */
    public String title;
    /**
     * Album.
     */
    public String album;
    /**
     * Artist.
     */
    public String artist;
    /**
     * File absolute path.
     */
    public String path;

    /**
     * The exact type of file.
     */
    public int type;

    /**
     * The "big type" of file. e.g., all images belongs to one large type.
     */
    public int category;

    /**
     * Indicates the most recently status of this file.
     */
    public int status;

    /**
     * File flags.
     */
    public int flags;

    /**
     * File size in byte.
     */
    public long size;

    /**
     * The display name of file.
     */
    public String displayName;

    /**
     * Folder name.
     */
    public String folderName;

    /**
     * File extension name, e.g., for apk file, ".apk" is the extension.
     */
    public String extension;

    /**
     * File description.
     */
    public String description;

    /**
     * Mime type of this file.
     */
    public String mimeType;

    /**
     * File created timestamp in millisecords.
     */
    public long createdTime;

    /**
     * File last modified timestamp in millisecords.
     */
    public long modifiedTime;

    /**
     * The duration time in milliseconds.
     */
    public long durationMillis;

    /**
     * A thumbnail url for this file.
     */
    public String thumbnailUrl;

    /**
     * A thumbnail path for this file.
     */
    public String thumbnailPath;

    /**
     * This indicate this file is visible or not in UI.
     */
    public boolean visible;

    /**
     * Not written to the Parcel, so an item read back from one always has checked false.
     */
    public boolean checked;

    public boolean unchecked;

    /**
     * Kind of thumbnail to load for this file; not parcelled.
     */
    public int thumbType;

    public FileItem() {
    }

    /**
     * Copies only primaryType and secondaryType; every other field keeps its default.
     */
    public FileItem(DmFileCategory fileCategory) {
        this.primaryType = fileCategory.primaryType;
        this.secondaryType = fileCategory.secondaryType;
    }

    public boolean isVisible() {
        return visible;
    }

    // 1 for video and plain files, 3 for images
    public int getMediaType() {
        // Every path type other than 3 falls back to 1, including 2.
        int type = 1;
        if (isVideo()) {
            type = 1;
        } else if (isImage()) {
            type = 3;
        } else {
            int pathtype = MediaTypeUtils.getTypeByPath(path);
            if (MediaTypeUtils.TYPE_AUDIO != pathtype) {
                if (MediaTypeUtils.TYPE_IMAGE == pathtype) {
                    type = 3;
                }
            }
        }
        return type;
    }

    @Override
    public boolean isMediaFile() {
        return isImage() || isVideo();
    }

    @Override
    public String toString() {
        return "[FileItem --  " + "title:" + title + " ; path " + path + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof FileItem) {
            FileItem file = (FileItem) o;
            if (this.path != null) {
                if (this.path.equals(file.path)) {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (path != null) {
            return path.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format. The Parcel constructor must read the same fields in the
     * same order and with the same types, or every later value shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(mimeType);
        dest.writeString(extension);
        dest.writeString(thumbnailUrl);
        dest.writeString(thumbnailPath);
        dest.writeString(displayName);
        dest.writeString(folderName);
        dest.writeString(path);
        dest.writeInt(primaryType);
        dest.writeInt(secondaryType);
        dest.writeInt(type);
        dest.writeInt(category);
        dest.writeInt(status);
        dest.writeInt(this.flags);
        dest.writeLong(createdTime);
        dest.writeLong(modifiedTime);
        dest.writeLong(size);
        dest.writeLong(durationMillis);
        // Booleans are stored inverted: 0 means true and 1 means false, matching the reads in the
        // Parcel constructor.
        dest.writeInt(visible ? 0 : 1);
        dest.writeInt(unchecked ? 0 : 1);
    }

    /**
     * Reads in exactly the order writeToParcel writes; keep the two in step.
     */
    public FileItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        mimeType = in.readString();
        extension = in.readString();
        thumbnailUrl = in.readString();
        thumbnailPath = in.readString();
        displayName = in.readString();
        folderName = in.readString();
        path = in.readString();
        primaryType = in.readInt();
        secondaryType = in.readInt();
        type = in.readInt();
        category = in.readInt();
        status = in.readInt();
        flags = in.readInt();
        createdTime = in.readLong();
        modifiedTime = in.readLong();
        size = in.readLong();
        durationMillis = in.readLong();
        visible = (in.readInt() == 0);
        unchecked = (in.readInt() == 0);
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {

        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
