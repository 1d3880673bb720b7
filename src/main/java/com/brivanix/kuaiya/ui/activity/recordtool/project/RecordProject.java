/*
 * Extends ProjectBase with upload URLs, a video path and change tracking for saving. Each setter
 * stores a value only when it differs and then sets one bit in dirtyFlags. toContentValues turns
 * those bits into the columns to write, then clears them. Upload fields hold either a real URL or
 * an "upload:<n>" tag, which the state readers parse back into n.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class RecordProject extends ProjectBase {
    public String data2;
    protected String videoUrl;
    public String coverUrl;
    public String videoPath;

    protected String gifUrl;
    /**
     * -1 marks an object never read from the database, so the next toContentValues builds a full
     * row; 0 means nothing has changed.
     */
    private int dirtyFlags = -1;

    protected static String buildUploadTag(int uploadState) {
        return "upload:" + uploadState;
    }

    public RecordProject() {

    }

    public RecordProject(Cursor cursor, ProjectDatabase.ColumnIndexes cis) {
        super(cursor, cis);
        // Reads the same data column as ProjectBase.data; the full insert writes data from this
        // field.
        data2 = cursor.getString(cis.dataIndex);
        gifUrl = cursor.getString(cis.gifUrlIndex);
        videoUrl = cursor.getString(cis.videoUrlIndex);
        coverUrl = cursor.getString(cis.coverUrlIndex);
        videoPath = cursor.getString(cis.videoPathIndex);
        // A freshly loaded row matches the database, so nothing is dirty yet.
        dirtyFlags = 0;
    }

    public void addSegment(long timeMs, String text) {
        if (segments != null) {
            segments.add(new ProjectSegment(timeMs, text));
        }
    }

    public void addSegment(int index, String text) {
        if (segments != null) {
            segments.add(new ProjectSegment(index, text));
        }
    }

    protected synchronized void setGifUrl(String url) {
        if (!TextUtils.equals(url, gifUrl)) {
            gifUrl = url;
            dirtyFlags |= 1;
        }
    }

    protected synchronized void setCoverUrl(String url) {
        if (!TextUtils.equals(url, coverUrl)) {
            coverUrl = url;
            dirtyFlags |= 4;
        }
    }

    protected synchronized void setVideoUrl(String url) {
        if (!TextUtils.equals(url, videoUrl)) {
            videoUrl = url;
            dirtyFlags |= 2;
        }
    }

    protected synchronized void setStatus(int newStatus) {
        if (newStatus != status) {
            status = newStatus;
            dirtyFlags |= 8;
        }
    }

    /**
     * Returns true only when the value changed and was marked dirty.
     */
    protected synchronized boolean setProgress(double newProgress) {
        if (progress != newProgress) {
            progress = newProgress;
            dirtyFlags |= 16;
            return true;
        }
        return false;
    }

    protected synchronized void setResid(String newResid) {
        if (!TextUtils.equals(resid, newResid)) {
            resid = newResid;
            dirtyFlags |= 32;
        }
    }

    protected synchronized void setVideoPath(String vp) {
        if (!TextUtils.equals(vp, videoPath)) {
            videoPath = vp;
            dirtyFlags |= 64;
        }
    }

    /**
     * With dirtyFlags at -1, returns a full insert row with ct set to now and the serialized
     * segments, leaving out URLs, progress and resid; otherwise returns just the flagged columns.
     * Example: changing status and then progress sets 8|16=24, so only status and progress are
     * written. Either way the flags reset to 0, so a second call returns an empty set.
     */
    protected synchronized ContentValues toContentValues() {
        ContentValues values;
        if (dirtyFlags == -1) {
            values = new ContentValues();
            values.put("status", status);
            values.put("path", path);
            values.put("data", data2);
            values.put("g_path", gifPath);
            if (videoPath != null) {
                values.put("v_path", videoPath);
            }
            values.put("c_path", coverPath);
            values.put("ct", System.currentTimeMillis());
            values.put("title", title);
            values.put("source", source);
            values.put("seg", SegmentListUtils.serializeSegments(segments));

            dirtyFlags = 0;
        } else {
            values = new ContentValues();
            if ((dirtyFlags & 8) == 8) {
                values.put("status", status);
            }
            if ((dirtyFlags & 4) == 4) {
                values.put("cover_url", coverUrl);
            }
            if ((dirtyFlags & 1) == 1) {
                values.put("gif_url", gifUrl);
            }
            if ((dirtyFlags & 2) == 2) {
                values.put("v_url", videoUrl);
            }
            if ((dirtyFlags & 16) == 16) {
                values.put("progress", progress);
            }
            if ((dirtyFlags & 32) == 32) {
                values.put("resid", resid);
            }
            if ((dirtyFlags & 64) == 64) {
                values.put("v_path", videoPath);
            }
            dirtyFlags = 0;
        }
        return values;
    }

    protected int gifUrlState() {
        return parseUploadState(gifUrl);
    }

    protected int videoUrlState() {
        return parseUploadState(videoUrl);
    }

    protected int coverUrlState() {
        return parseUploadState(coverUrl);
    }

    /**
     * Empty or null gives -1, an "upload:<n>" tag gives n ("upload:3" gives 3), and any other text
     * gives -2; a non-numeric suffix makes Integer.valueOf throw NumberFormatException.
     */
    private static int parseUploadState(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        if (url.startsWith("upload:")) {
            return Integer.valueOf(url.substring("upload:".length()));
        }
        return -2;
    }
}
