/*
 * SQLite store, upload.db at schema version 2, for TransferTask rows in a single table u. Tasks
 * become rows through toContentValues and are read back through the cursor constructor. Each
 * insert stamps a creation time ct, and every list query sorts on ct, oldest first, skipping rows
 * whose status is 0. All data methods are synchronized on the helper, so one instance serializes
 * its reads and writes.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadDatabase extends SQLiteOpenHelper {

    UploadDatabase(Context context) {
        // Raising this version number triggers onUpgrade, which rebuilds the table empty.
        super(context, "upload.db", null, 2);
    }

    public synchronized TransferTask insertTask(TransferTask task) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues initialValues = task.toContentValues();
        // Put after toContentValues, so this timestamp overrides any ct the task supplies.
        initialValues.put("ct", System.currentTimeMillis());
        // insert returns the new _id, or -1 if the row could not be added; the value is cast to
        // int and written into the same task object that is returned.
        task.rowId = (int) db.insert("u", null, initialValues);
        return task;
    }

    public synchronized void updateTask(TransferTask task, long rowId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = task.toContentValues();
        // update rejects an empty value set, so the call is skipped then.
        if (values.size() != 0)
            db.update("u", values, "_id=" + rowId, null);
    }

    /**
     * Returns null when no row has that _id; the cursor is closed even if building the task
     * throws.
     */
    protected synchronized TransferTask getTaskById(long rowId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("u", null, "_id=?",
                new String[]{String.valueOf(rowId)}, null, null, null);
        TransferTask task = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext())
                    task = new TransferTask(cursor);
            } finally {
                cursor.close();
            }
        }
        return task;
    }


    public synchronized List<TransferTask> listTasks(boolean reload) {
        List<TransferTask> tasks = new ArrayList<TransferTask>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        // reload also requires the net column to be 0, on top of the status filter.
        if (reload) {
            cursor = db.query("u", null, "status!=? AND net=?",
                    new String[]{String.valueOf(0), String.valueOf(0)}, null, null,
                    "ct ASC ");
        } else {
            cursor = db.query("u", null, "status!=?",
                    new String[]{String.valueOf(0)}, null, null,
                    "ct ASC ");
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tasks.add(new TransferTask(cursor));
            }
            cursor.close();
        }
        return tasks;
    }

    /**
     * Same filter and order as listTasks, narrowed to rows whose _to equals the argument;
     * listTasksByFrom does the same on _from.
     */
    public synchronized List<TransferTask> listTasksByTo(String to) {
        List<TransferTask> tasks = new ArrayList<TransferTask>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        cursor = db.query("u", null, "status!=? AND _to=?",
                new String[]{String.valueOf(0), to}, null, null,
                "ct ASC ");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                tasks.add(new TransferTask(cursor));
            }
            cursor.close();
        }
        return tasks;
    }

    public synchronized List<TransferTask> listTasksByFrom(String from) {
        List<TransferTask> tasks = new ArrayList<TransferTask>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        cursor = db.query("u", null, "status!=? AND _from=?",
                new String[]{String.valueOf(0), from}, null, null,
                "ct ASC ");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                tasks.add(new TransferTask(cursor));
            }
            cursor.close();
        }
        return tasks;
    }

    public synchronized void delete(List<TransferTask> tasks) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes run in one transaction and commit together; an unknown id simply deletes
        // nothing.
        db.beginTransaction();
        for (TransferTask task : tasks) {
            db.delete("u", "_id=?", new String[]{String.valueOf(task.rowId)});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public synchronized void delete(int rowId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("u", "_id=?", new String[]{String.valueOf(rowId)});
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops the table, so tasks stored under an older schema are lost.
        createTable(db);
    }


    private void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS u");
            // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
            db.execSQL("CREATE TABLE u(_id INTEGER PRIMARY KEY autoincrement, ct INTEGER, net INTEGER, url TEXT, turl TEXT, path TEXT, totalbytes INTEGER, progress INTEGER, status INTEGER, cat TEXT, _from TEXT, _to TEXT, token TEXT, md5 TEXT, title TEXT, aid TEXT, msg_id TEXT )");
        } catch (SQLException ex) {
            throw ex;
        }
    }

}
