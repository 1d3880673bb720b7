/*
 * Converts segment lists to and from a pipe-delimited string of name and time pairs, and describes
 * each segment as a JSON entry giving its byte range within the files laid end to end in list
 * order, the same order CombineTask uses to concatenate them. File sizes are read from disk, so
 * those byte ranges reflect the files as they exist when the method is called.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SegmentListUtils {

    /**
     * Reads tokens two at a time as name, then time. For example, "a.mp4|1200|b.mp4|800|" gives
     * ("a.mp4", 1200) and ("b.mp4", 800). `split` drops the trailing empty token, empty names are
     * skipped, and an odd token count or a non-numeric time throws.
     */
    public static List<ProjectSegment> parseSegments(String segmentText) {
        List<ProjectSegment> ret = new ArrayList<ProjectSegment>();
        if (!TextUtils.isEmpty(segmentText)) {
            String[] items = segmentText.split("\\|");
            for (int i = 0; i < items.length; i = i + 2) {
                if (!TextUtils.isEmpty(items[i])) {
                    ret.add(new ProjectSegment(Long.valueOf(items[i + 1]), items[i]));
                }
            }

        }
        return ret;
    }

    /**
     * The inverse of `parseSegments`: every pair, including the last, ends with '|', and an empty
     * list gives "".
     */
    public static String serializeSegments(List<ProjectSegment> segments) {
        final StringBuilder builder = new StringBuilder();
        for (ProjectSegment segment : segments) {
            builder.append(segment.text).append('|').append(segment.timeMs).append('|');
        }
        return builder.toString();
    }

    /**
     * "s" is the running sum of earlier file lengths and "l" is this file's length. For example,
     * files of 100 and 250 bytes give s=0,l=100 and s=100,l=250; a missing file counts as length
     * 0.
     */
    public static JsonArray toJsonArray(List<ProjectSegment> segments, String parent) {
        JsonArray ret = new JsonArray();
        long offset = 0;
        for (ProjectSegment segment : segments) {
            JsonObject jo = new JsonObject();
            try {
                jo.addProperty("s", offset);
                File file = new File(parent, segment.text);
                jo.addProperty("l", file.length());
                offset += file.length();
                jo.addProperty("st", segment.timeMs);
                ret.add(jo);
            } catch (Exception e) {

            }
        }

        return ret;
    }

    /**
     * Same layout as `toJsonArray`, plus the segment's `index` as "i".
     */
    public static JsonArray toIndexedJsonArray(List<ProjectSegment> segments, String parent) {
        JsonArray ret = new JsonArray();
        long offset = 0;
        for (ProjectSegment segment : segments) {
            JsonObject jo = new JsonObject();
            try {
                jo.addProperty("s", offset);
                File file = new File(parent, segment.text);
                jo.addProperty("l", file.length());
                offset += file.length();
                jo.addProperty("st", segment.timeMs);
                jo.addProperty("i", segment.index);
                ret.add(jo);
            } catch (Exception e) {

            }
        }

        return ret;
    }
}
