package com.brivanix.library.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays groups of files out as list rows: each group is a header row followed by its file rows.
 * groupStarts holds the header row of each group and, last, the total row count.
 */
public abstract class FileCategorySorter implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<FileGroup> groups = new ArrayList<FileGroup>();
    protected List<Integer> groupStarts = new ArrayList<Integer>();
    protected int itemCount;
    protected boolean extraRow;

    /** Fills groupStarts, itemCount and each group's rowCount and startIndex from fresh state. */
    protected abstract void buildGroups();

    /** The file indexes shown on a file row. */
    public abstract int[] getItemPositions(int position);

    public int addGroup(Object group) {
        groups.add((FileGroup) group);
        return groups.size() - 1;
    }

    public int insertGroup(Object group, int index) {
        groups.add(index, (FileGroup) group);
        return index;
    }

    public boolean isAvailable() {
        return itemCount > 0;
    }

    public void regroup() {
        groupStarts.clear();
        itemCount = 0;
        buildGroups();
        for (FileGroup g : groups) {
            g.start = g.startIndex;
        }
    }

    public List<FileGroup> getGroups() {
        return groups;
    }

    public FileGroup getGroup(int index) {
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    public FileGroup getHeaderGroup(int section) {
        return getGroup(section);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /** The group that row position belongs to. */
    public int getGroupIndex(int position) {
        int index = 0;
        for (int i = 0; i < groups.size() && i < groupStarts.size(); i++) {
            if (groupStarts.get(i) <= position) {
                index = i;
            }
        }
        return index;
    }

    public int getSectionOfPosition(int position) {
        return getGroupIndex(position);
    }

    /** The header row of a group; past the last group, the row count. */
    public int getGroupStartPosition(int groupIndex) {
        return groupIndex >= 0 && groupIndex < groupStarts.size() ? groupStarts.get(groupIndex) : itemCount;
    }

    public int getRowCount() {
        return itemCount;
    }

    public boolean isGroupHeader(int position) {
        for (int i = 0; i < groups.size() && i < groupStarts.size(); i++) {
            if (groupStarts.get(i) == position) {
                return true;
            }
        }
        return false;
    }

    public boolean isItemSelectable(int position) {
        return position >= 0 && position < itemCount && !isGroupHeader(position);
    }

    /** The group of a header row, else the file indexes of the row. */
    public Object getRowItem(int position) {
        return isGroupHeader(position) ? getGroup(getGroupIndex(position)) : getItemPositions(position);
    }

    public int[] getRowItemIndexes(int position) {
        return isGroupHeader(position) ? null : getItemPositions(position);
    }

    public boolean hasExtraRow() {
        return extraRow;
    }

    public void clearExtraRow() {
        extraRow = false;
    }

    /** Takes the file at index out of its group's count; call regroup afterwards. */
    public void removeItemAt(int index) {
        for (FileGroup g : groups) {
            if (index >= g.startIndex && index < g.startIndex + g.count) {
                g.count--;
                return;
            }
        }
    }
}
