/*
 * Holds the state of one upload task and maps it to and from a database row. Setters for stored
 * columns set a bit in dirtyFlags, and toContentValues writes only those flagged columns and then
 * clears the flags. A task built with the no-argument constructor writes a full row first, while
 * one loaded from a Cursor starts with nothing pending. The cancelled and active flags are
 * volatile because the scheduler sets them while the upload thread reads them. equals and hashCode
 * depend on rowId alone.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferTask {

    public String title;

    public String msgId;

    public String path;

    public String toUser;

    public String fromUser;
    /**
     * Set by cancel() from the scheduler's thread and polled by the upload thread through
     * isCancelled(), so it is volatile rather than guarded by the object lock.
     */
    private volatile boolean cancelled = false;

    public double progress;

    /**
     * Starts at 2, the same value UploadScheduler.enqueue sets, so enqueueing a fresh task records
     * no status change.
     */
    public int status = 2;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected long totalBytes;

    public String url;
    protected String thumbUrl;
    protected String md5;

    public UploadToken token;

    protected String category;

    protected long tokenExpireTime;

    public long expireTime;

    /**
     * Reset to 0 by UploadScheduler each time a task is started.
     */
    public int attempts = 0;

    /**
     * The flag values are distinct powers of two so they can be OR-ed together and tested one at a
     * time with a mask.
     */
    private static final int DIRTY_NONE = 0;

    private static final int DIRTY_STATUS = 1;

    private static final int DIRTY_MD5 = 2;

    private static final int DIRTY_TOKEN = 4;

    private static final int DIRTY_PROGRESS = 8;

    private static final int DIRTY_URL = 16;

    private static final int DIRTY_THUMB_URL = 32;

    // never written yet: all columns have to be stored
    private static final int DIRTY_ALL = -1;


    /**
     * dirty flag
     */
    protected int dirtyFlags;

    /**
     * Set by the scheduler before an Uploader is created and cleared in taskFinished; while true,
     * startTask refuses to launch a second Uploader.
     */
    public volatile boolean active = false;
    /**
     * Stays -1 until the task is loaded from a row, and equals compares only this field, so all
     * unsaved tasks compare equal to one another.
     */
    public long rowId = -1;
    public int networkType = 0;
    public long audioId = 0;

    /**
     * DIRTY_ALL makes the first toContentValues call produce a full row for inserting.
     */
    public TransferTask() {
        dirtyFlags = DIRTY_ALL;
    }

    public TransferTask(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Synchronized together with the setters, so no flag can be set between reading dirtyFlags and
     * clearing it. Example: after setStatus(3) and setProgress(50.0) on a loaded task, dirtyFlags
     * is 1|8 = 9, the values hold only status and progress, and the flags go back to 0. The
     * full-row branch does not write md5, url or turl; those columns are written only through
     * their flags.
     */
    public synchronized ContentValues toContentValues() {
        ContentValues values;
        if (dirtyFlags == DIRTY_ALL) {
            values = new ContentValues();
            values.put("msg_id", msgId);
            values.put("cat", category);
            values.put("progress", progress);
            values.put("totalbytes", totalBytes);
            values.put("path", path);
            values.put("net", networkType);
            // _to and token are left out when null, so those columns are not given explicit nulls.
            if (toUser != null)
                values.put("_to", toUser);
            if (token != null)
                values.put("token", token.toString());
            values.put("status", status);
            values.put("aid", audioId);
            values.put("_from", fromUser);
            values.put("title", title);
            dirtyFlags = DIRTY_NONE;
        } else {
            values = new ContentValues();
            if ((dirtyFlags & DIRTY_STATUS) == DIRTY_STATUS)
                values.put("status", status);
            if ((dirtyFlags & DIRTY_PROGRESS) == DIRTY_PROGRESS)
                values.put("progress", progress);

            if ((dirtyFlags & DIRTY_MD5) == DIRTY_MD5)
                values.put("md5", md5);

            // token.toString() returns the raw JSON that loadFromCursor later parses back into an
            // UploadToken.
            if ((dirtyFlags & DIRTY_TOKEN) == DIRTY_TOKEN)
                values.put("token", token.toString());

            if ((dirtyFlags & DIRTY_THUMB_URL) == DIRTY_THUMB_URL)
                values.put("turl", thumbUrl);

            if ((dirtyFlags & DIRTY_URL) == DIRTY_URL)
                values.put("url", url);
            dirtyFlags = DIRTY_NONE;
        }
        return values;
    }

    /**
     * Only a real change sets the flag, so setting the same status again adds nothing to the next
     * update.
     */
    protected synchronized void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            dirtyFlags |= DIRTY_STATUS;
        }
    }

    protected synchronized void setMd5(String md5) {
        // TextUtils.equals treats two nulls as equal, so clearing an already null md5 sets no
        // flag.
        if (!TextUtils.equals(md5, this.md5)) {
            this.md5 = md5;
            dirtyFlags |= DIRTY_MD5;
        }

    }

    /**
     * Unlike the other setters, this one flags the token even when the same object is set again.
     */
    protected synchronized void setToken(UploadToken token) {
        this.token = token;
        dirtyFlags |= DIRTY_TOKEN;
    }

    protected synchronized void setProgress(double progress) {
        if (this.progress != progress) {
            this.progress = progress;
            dirtyFlags |= DIRTY_PROGRESS;
        }
    }

    protected synchronized void setUrl(String url) {
        if (!TextUtils.equals(this.url, url)) {
            this.url = url;
            dirtyFlags |= DIRTY_URL;
        }
    }

    protected synchronized void setThumbUrl(String url) {
        if (!TextUtils.equals(this.thumbUrl, url)) {
            this.thumbUrl = url;
            dirtyFlags |= DIRTY_THUMB_URL;
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the cursor
     * must project every column read here. If the stored token is not valid JSON it is only logged
     * and the token stays null, which makes Uploader request a new one.
     */
    private void loadFromCursor(Cursor cursor) {
        this.msgId = getStringColumn(cursor, "msg_id");
        this.rowId = getLongColumn(cursor, "_id");
        this.category = getStringColumn(cursor, "cat");
        this.progress = getDoubleColumn(cursor, "progress");
        this.url = getStringColumn(cursor, "url");
        this.thumbUrl = getStringColumn(cursor, "turl");
        this.path = getStringColumn(cursor, "path");
        this.toUser = getStringColumn(cursor, "_to");
        this.status = getIntColumn(cursor, "status");
        this.totalBytes = getLongColumn(cursor, "totalbytes");
        this.md5 = getStringColumn(cursor, "md5");
        this.networkType = getIntColumn(cursor, "net");
        this.audioId = getLongColumn(cursor, "aid");
        String tokenString = getStringColumn(cursor, "token");
        if (!TextUtils.isEmpty(tokenString)) {
            try {
                this.token = new UploadToken(new JSONObject(tokenString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.fromUser = getStringColumn(cursor, "_from");
        this.title = getStringColumn(cursor, "title");
        // The fields now match the stored row, so nothing is pending.
        this.dirtyFlags = DIRTY_NONE;
    }

    private String getStringColumn(Cursor cursor, String col) {
        return cursor.getString(cursor.getColumnIndexOrThrow(col));
    }


    /**
     * These helpers return boxed values that are unboxed again when assigned to the primitive
     * fields.
     */
    private Integer getIntColumn(Cursor cursor, String col) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(col));
    }

    private Long getLongColumn(Cursor cursor, String col) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(col));
    }

    private Double getDoubleColumn(Cursor cursor, String col) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(col));
    }

    /**
     * These four categories are the ones Uploader makes thumbnails for.
     */
    public boolean isMedia() {
        return "image".equals(category)
                || "video".equals(category) || "audio".equals(category)
                || "app".equals(category);
    }

    /**
     * These setters are not synchronized and set no dirty flag, so their fields reach the database
     * only through the full-row write of a new task.
     */
    public void setTotalBytes(long bytes) {
        this.totalBytes = bytes;
    }

    public void setMsgId(String id) {
        this.msgId = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPathAndTitle(String path, String name) {
        this.path = path;
        this.title = name;
    }


    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setToUser(String user) {
        this.toUser = user;
    }
    public void setFromUser(String user) {
        this.fromUser = user;
    }

    /**
     * Uses only rowId, folding its 64 bits into an int. Example: rowId 5 gives 31*1 + 5 = 36. This
     * matches equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (rowId ^ (rowId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TransferTask other = (TransferTask) obj;
        if (rowId != other.rowId)
            return false;
        return true;
    }

}
