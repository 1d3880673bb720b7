/*
 * One timed or indexed line of text in a project; each constructor sets only one of timeMs and
 * index and leaves the other at 0.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

public class ProjectSegment {
    protected ProjectSegment(long time, String content) {
        timeMs = time;
        text = content;
    }

    protected ProjectSegment(int i, String content) {
        index = i;
        text = content;
    }

    public String text;
    public int index;
    public long timeMs;
}
