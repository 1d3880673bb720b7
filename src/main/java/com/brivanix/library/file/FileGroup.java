package com.brivanix.library.file;

import java.io.Serializable;

/**
 * One group of a sorted file list: its files are items start .. start + count - 1.
 */
public class FileGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
    public String title;
    public int count;
    public int rowCount;
    public int startIndex;
    public int start;
    public int selectedCount;
    public FileItem coverItem;

    public boolean isAllSelected() {
        return count > 0 && selectedCount >= count;
    }
}
