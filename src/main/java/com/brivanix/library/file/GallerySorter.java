/*
 * An image sorter that, before the grid layout is built, merges every group whose path contains
 * "/zapya/photo" into one group. The merged group goes first, or second when a "/zapya_camera"
 * group leads the list.
 */
package com.brivanix.library.file;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class GallerySorter extends ImageSorter {

    @Override
    public boolean isAvailable() {
        // Available as soon as any group has been added.
        return groups.size() != 0;
    }


    @Override
    public int addGroup(Object group) {
        groups.add((FileGroup) group);
        return groups.size() - 1;
    }

    @Override
    public int insertGroup(Object group, int index) {
        groups.add(index, (FileGroup) group);
        return index;
    }

    /*
     * group photo for zapya
     */
    @Override
    protected void buildGroups() {
        // Merging must come first so the parent's layout pass gives rows, counts and start indexes
        // to the merged group rather than its parts.
        groupZapyaPhotos();
        super.buildGroups();
    }

    private void groupZapyaPhotos() {
        List<FileGroup> zapyaGroups = new ArrayList<FileGroup>();
        for (FileGroup group : groups) {
            if (!TextUtils.isEmpty(group.path) && group.path.contains("/zapya/photo")) {
                zapyaGroups.add(group);
            }
        }
        if (zapyaGroups.size() > 0) {
            groups.removeAll(zapyaGroups);
            int index = 0;
            FileGroup grouped = new FileGroup();
            grouped.name = "zapya";
            grouped.path = "/zapya/photo";
            for (FileGroup g : zapyaGroups) {
                // Counts are summed, so groups of 4 and 5 files give a merged count of 9; the
                // title is taken from the first matched group.
                index += g.count;
            }
            grouped.count = index;
            grouped.title = zapyaGroups.get(0).title;
            index = 0;
            if (groups.size() > 0) {
                // Inserting at 1 keeps a leading "/zapya_camera" group in first place.
                if ("/zapya_camera".equals(groups.get(0).path)){
                    index = 1;
                }
            }
            groups.add(index, grouped);
        }
    }

}
