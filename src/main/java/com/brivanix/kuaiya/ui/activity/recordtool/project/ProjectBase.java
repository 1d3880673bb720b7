/*
 * Holds one recorded project row: the cursor constructor reads each column through precomputed
 * indexes, segments are parsed from the serialized seg column, and the segment list can be turned
 * into JSON. Identity is the database row id, so equals compares rowId alone, and copy builds a
 * new instance whose new list holds the same segment objects.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.database.Cursor;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class ProjectBase {
    public String coverPath;
    public String gifPath;
    public String title;
    public String data;

    /**
     * Starts with an empty segment list, so a new RecordProject can take addSegment calls and copy
     * can add into it.
     */
    protected ProjectBase() {
        segments = new ArrayList<>();
    }

    public ProjectBase(Cursor cursor, ProjectDatabase.ColumnIndexes cis) {
        coverPath = cursor.getString(cis.cPathIndex);
        gifPath = cursor.getString(cis.gPathIndex);
        status = cursor.getInt(cis.statusIndex);
        rowId = cursor.getInt(cis.idIndex);
        progress = cursor.getDouble(cis.progressIndex);
        title = cursor.getString(cis.titleIndex);
        source = cursor.getString(cis.sourceIndex);
        resid = cursor.getString(cis.residIndex);
        path = cursor.getString(cis.pathIndex);
        segments = SegmentListUtils.parseSegments(cursor.getString(cis.segIndex));
        data = cursor.getString(cis.dataIndex);
    }

    public List<ProjectSegment> segments;
    public String path;
    public String resid;
    public String source;
    /**
     * A default of 2 is the highest value queryUnfinished returns (status<=2) and the lowest that
     * queryWithFilter accepts (status>1).
     */
    public int status = 2;
    public int rowId;
    public double progress;
    public boolean flagged = false;

    public boolean isEmpty() {
        return segments.size() == 0;
    }

    public JsonArray toJsonArray() {
        return SegmentListUtils.toJsonArray(segments, path);
    }

    public JsonArray toJsonArrayWithPath() {
        return SegmentListUtils.toIndexedJsonArray(segments, path);
    }

    /**
     * Copies title, the gif and cover paths, progress, status, rowId, source and resid; path and
     * data stay null in the copy.
     */
    public ProjectBase copy() {
        ProjectBase pb = new ProjectBase();
        pb.title = title;
        pb.gifPath = gifPath;
        pb.coverPath = coverPath;
        pb.progress = progress;
        pb.status = status;
        pb.rowId = rowId;
        pb.source = source;
        pb.resid = resid;
        pb.segments.addAll(segments);
        return pb;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (rowId ^ rowId >>> 32);
        return result;
    }

    /**
     * Two projects are equal when their rowId matches, so every unsaved instance with rowId 0
     * equals every other one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProjectBase)) {
            return false;
        }
        ProjectBase other = (ProjectBase) obj;
        if (rowId != other.rowId) {
            return false;
        }
        return true;
    }
}
