/*
 * Lays out video groups as one header row followed by one row per file, and maps a list position
 * to the file's overall index. addGroup accepts only FileGroup objects, returning -2 otherwise,
 * and insertGroup adds nothing and returns 0.
 */
package com.brivanix.library.file;

import java.util.ArrayList;
import java.util.List;

public class VideoSorter extends FileCategorySorter {
    @Override
    protected void buildGroups() {
        List<FileGroup> emptyList = new ArrayList<>();
        // add the start position
        groupStarts.add(0);

        // running start index of each group's files
        int index = 0;

        // traversal all the category group
        for (int i = 0; i < groups.size(); i++) {
            FileGroup group = groups.get(i);
            if (group == null || group.count == 0) {
                emptyList.add(group);
            } else {
                // A group of 5 files takes 6 positions, its header plus one per file.
                itemCount += (group.count + 1);

                group.rowCount = group.count;
                groupStarts.add(itemCount);
            }
            group.startIndex = index;
            index += group.count;
        }

        if (emptyList.size() != 0) {
            groups.removeAll(emptyList);
        }
    }

    @Override
    public int addGroup(Object group) {
        if (group instanceof FileGroup) {
            groups.add((FileGroup) group);
            return groups.size() - 1;
        }
        return -2;
    }

    @Override
    public int insertGroup(Object group, int index) {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        // True only when headers and files together exceed four rows.
        return itemCount > 4;
    }

    @Override
    public int[] getItemPositions(int position) {
        int index = 0;
        // The loop's i counts the headers at or before position, so subtracting it gives the file
        // index.
        for (int i = 0; i < groupStarts.size(); i++) {
            int groupStart = groupStarts.get(i);
            if (position < groupStart) {
                index = i;
                break;
            }
        }

        // With groups of 2 and 3 and starts 0, 3, 7, position 5 stops at start 7 with i = 2,
        // giving file 3.
        return new int[]{position - index};
    }

}
