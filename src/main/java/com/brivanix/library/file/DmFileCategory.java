package com.brivanix.library.file;

import java.io.Serializable;

/**
 * A file category: primaryType 4 images (secondaryType 0 all, 1 camera), 5 videos, 7 folders
 * (secondaryType 0 a directory, 1 a plain file).
 */
public class DmFileCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_IMAGE = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_FOLDER = 7;

    public int primaryType;
    public int secondaryType;
    public String title;
    public int icon;

    public DmFileCategory() {
    }

    public DmFileCategory(int primaryType, int secondaryType) {
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }

    public boolean isImage() {
        return primaryType == TYPE_IMAGE;
    }

    public boolean isCamera() {
        return isImage() && secondaryType == 1;
    }

    public boolean isGallery() {
        return isImage() && secondaryType == 0;
    }

    public boolean isVideo() {
        return primaryType == TYPE_VIDEO;
    }

    public boolean isMediaCategory() {
        return isImage() || isVideo();
    }

    public boolean isMedia() {
        return isMediaCategory();
    }

    public boolean isMediaFile() {
        return isImage() || isVideo();
    }

    public boolean isDirectory() {
        return primaryType == TYPE_FOLDER && secondaryType == 0;
    }

    /** Items that can only be looked at, not picked. */
    public boolean isPreviewOnly() {
        return !isMediaFile();
    }

    /** Lists shown without pinned group titles. */
    public boolean isFlatList() {
        return !isImage();
    }
}
