package com.brivanix.kuaiya.ui.activity.recordtool.project;

/**
 * Segment text keyed either by a time in ms or by an index. The field not given stays 0.
 */
public class ProjectSegment {
    protected ProjectSegment(long tt, String cct) {
        timeMs = tt;
        text = cct;
    }

    protected ProjectSegment(int i, String cct) {
        index = i;
        text = cct;
    }

    public String text;
    public int index;
    public long timeMs;
}
