/*
 * Lays out image groups as a header row followed by rows of three files, and maps a list position
 * back to the file indexes shown in that row. buildGroups fills groupStarts, itemCount, rowCount
 * and startIndex, which getItemPositions then reads, so it must run first.
 */
package com.brivanix.library.file;

import com.brivanix.library.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageSorter extends FileCategorySorter {
    private final String tag = ImageSorter.class.getSimpleName();
    @Override
    protected void buildGroups() {
        List<FileGroup> emptyList = new ArrayList<FileGroup>();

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
                int rowSize = 0;
                // A count of 7 gives 3 rows (7/3 + 1) and, with the header, 4 positions; the
                // running itemCount is then recorded as the next group's start.
                if (group.count % 3 == 0) {
                    // no left for file, just the group title
                    rowSize = group.count / 3;
                } else {
                    // left for file
                    rowSize = group.count / 3 + 1;
                }
                itemCount += rowSize + 1;

                group.rowCount = rowSize;
                groupStarts.add(itemCount);
            }
            // startIndex is the overall index of the group's first file, taken before this group's
            // count is added.
            group.startIndex = index;
            index += group.count;
        }

        // Empty groups are removed only after the loop so indexes are not shifted while iterating.
        if (emptyList.size() != 0) {
            groups.removeAll(emptyList);
        }
    }

    @Override
    public int[] getItemPositions(int position) {
        int index = 0;
        // The group is the one before the first start greater than position.
        for (int i = 0; i < groupStarts.size(); i++) {
            int groupStart = groupStarts.get(i);
            if (position < groupStart) {
                index = i - 1;
                break;
            }
        }

        if (index >= groups.size()) {
            return null;
        }

        FileGroup group = groups.get(index);
        int startIndex = 0;
        int tmpPos = position;
        for (int i = 0; i < index; i++) {
            FileGroup tmpGrp = groups.get(i);
            startIndex += tmpGrp.count;
            tmpPos = tmpPos - tmpGrp.rowCount - 1;
        }
        // Steps past the header row; tmpPos is then the row number within the group and startIndex
        // the file index of its first cell.
        tmpPos = tmpPos - 1;
        startIndex += tmpPos * 3;

        // With counts 7 and 3 and starts 0, 4, 6, position 3 gives {6,-1,-1} and position 5 gives
        // {7,8,9}; -1 marks an empty cell in the last row.
        if (tmpPos == group.rowCount - 1) {
            if (group.count % 3 == 0) {
                return new int[]{startIndex, startIndex + 1, startIndex + 2};
            } else if (group.count % 3 == 1) {
                return new int[]{startIndex, -1, -1};
            } else {
                return new int[]{startIndex, startIndex + 1, -1};
            }

        } else if (tmpPos < group.rowCount - 1) {
            return new int[]{startIndex, startIndex + 1, startIndex + 2};
        }

        // Reached when the position lies past the group's last row.
        Logger.logError(tag, " getRealPosition error :" + position);
        return null;
    }
}
