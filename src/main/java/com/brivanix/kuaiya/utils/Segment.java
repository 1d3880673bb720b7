package com.brivanix.kuaiya.utils;

/**
 * One recorded take laid over the clip: where it starts on the clip (player ms), how long it runs,
 * and the n of its files recordedOriginal<n>.mp4 / recorded<n>.mp4.
 */
public class Segment {
    public long startTime;
    public long duration;
    public int fileIndex;

    public Segment(long startTime, long duration, int fileIndex) {
        this.startTime = startTime;
        this.duration = duration;
        this.fileIndex = fileIndex;
    }
}
