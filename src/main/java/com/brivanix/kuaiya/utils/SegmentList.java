package com.brivanix.kuaiya.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The takes of one recording, in the order they were made until sort() orders them by start time.
 * count always equals the number of entries.
 */
public class SegmentList implements Cloneable {
    public int count;
    private List<Segment> segments = new ArrayList<>();

    /** A new take gets the file index count, matching recordedOriginal<count>.mp4. */
    public void add(long start, long duration) {
        segments.add(new Segment(start, duration, count));
        count = segments.size();
    }

    public void removeLast() {
        if (count > 0) {
            remove(count - 1);
        }
    }

    public void remove(int index) {
        segments.remove(index);
        count = segments.size();
    }

    public Segment get(int index) {
        return segments.get(index);
    }

    public Segment segmentAt(int index) {
        return get(index);
    }

    public void sort() {
        Collections.sort(segments, new Comparator<Segment>() {
            @Override
            public int compare(Segment a, Segment b) {
                return Long.compare(a.startTime, b.startTime);
            }
        });
    }

    /** Deep: the copy's entries can be changed without touching this list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SegmentList copy = (SegmentList) super.clone();
        copy.segments = new ArrayList<>();
        for (Segment s : segments) {
            copy.segments.add(new Segment(s.startTime, s.duration, s.fileIndex));
        }
        return copy;
    }
}
