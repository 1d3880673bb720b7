/*
 * Pairs a path with a time; the no-argument constructor leaves path null and time 0.
 */
package com.brivanix.kuaiya.data;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {
    public String path;
    public long time;

    public VideoEditInfo() {

    }

    public VideoEditInfo(long t) {
        time = t;
    }

    /**
     * Both values are quoted, so a time of 5 prints as time='5'.
     */
    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
