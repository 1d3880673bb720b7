package com.brivanix.kuaiya.data;

import java.io.Serializable;

/**
 * One clip handed to ClipEditActivity: the video file (replaced by the edited file after export)
 * and its cover image.
 */
public class ClipEditInfo implements Serializable {
    public String path;
    public String coverPath;
}
