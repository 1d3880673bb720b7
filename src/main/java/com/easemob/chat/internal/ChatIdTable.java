/*
 * Maps a zapyaId string to a numeric chatId and back, keeping the pairs in an SQLite table and in
 * two in-memory maps in front of it. A lookup first checks the matching map; on a miss it reads
 * the database and, if a row is found, fills both maps so that either direction is then answered
 * from memory. cacheId writes a new pair only when queryChatId does not already find a positive
 * chatId for that zapyaId. The maps and each public lookup or write are guarded by one shared lock
 * object.
 */
package com.easemob.chat.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivanix.library.log.Logger;

import java.util.HashMap;

/**
 * 表持久化zapyaId与chat id的映射关系
 *
 */
public class ChatIdTable {

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "idtable";
    private static final String COLUMN_ZID = "zapyaId";
    private static final String COLUMN_CHATID = "chatId";
    private static final String DATABASE_NAME = "chat_id.db";

    /**
     * Neither column is unique, so several rows may share a zapyaId or a chatId; each lookup
     * returns the first row the query yields.
     */
    private static final String DATABASE_CREATE =
        "create table if not exists "
            + TABLE_NAME
            + "( _id integer primary key autoincrement, "
            + COLUMN_ZID
            + " text not null, " + COLUMN_CHATID
            + " integer not null);";

    SQLiteOpenHelper chatDb;

    /**
     * Kept as mirror images of each other: every put into one map is paired with the reverse put
     * into the other, always while holding lock.
     */
    HashMap<String, Long> nameTable = new HashMap<String, Long>();
    HashMap<Long, String> idTable = new HashMap<Long, String>();

    /**
     * Monitor for both maps and the database calls made by the public methods; Java monitors are
     * reentrant, so cacheId can call queryChatId while already holding it.
     */
    Object lock = new Object();

    public ChatIdTable(Context context) {
        this.chatDb = new ChatDbHelper(context, DATABASE_VERSION);
    }

    public void close() {
        chatDb.close();
    }

    /**
     * 获取zapyaId对应的chatId
     *
     * @param zapyaId
     * @return -2表示数据库异常,-1表示未找到；
     */
    public long queryChatId(String zapyaId) {
        // Returns a cached or stored chatId, -1 when no row matches, or -2 when the database read
        // threw.
        synchronized (lock) {
            Long chatId = nameTable.get(zapyaId);
            if (chatId == null) {
                chatId = queryChatIdFromDB(zapyaId);
                // Only positive ids are cached, so -1 and -2 reach the caller without being
                // remembered and a later call tries the database again. Example: a stored pair
                // ("a", 42) fills nameTable a→42 and idTable 42→a, so a following queryZapyaId(42)
                // needs no query.
                if (chatId > 0) {
                    nameTable.put(zapyaId, chatId);
                    idTable.put(chatId, zapyaId);
                }
            }

            return chatId;
        }
    }

    /**
     * 获取chatId对应的zapyaId
     *
     * @param chatId
     * @return null表示未找到
     */
    public String queryZapyaId(long chatId) {
        synchronized (lock) {
            String zapyaId = idTable.get(chatId);
            if (zapyaId == null) {
                zapyaId = queryZapyaIdFromDB(chatId);
                if (zapyaId != null) {
                    nameTable.put(zapyaId, chatId);
                    idTable.put(chatId, zapyaId);
                }
            }

            return zapyaId;
        }
    }

    /**
     * Reads the first row whose zapyaId matches; the finally block closes the cursor and the
     * database whether the method returns a value, -1 or -2.
     */
    private long queryChatIdFromDB(String zapyaId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = chatDb.getReadableDatabase();

            cursor =
                db.query(TABLE_NAME, null, COLUMN_ZID + "=?", new String[] { zapyaId }, null,
                    null, null);

            if (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_ZID));
                long chatId = cursor.getLong(cursor.getColumnIndex(COLUMN_CHATID));
                return chatId;
            } else {
                Logger.logError("im", "zapyaId not found in db " + zapyaId);
                return -1;
            }

        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
            return -2;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same lookup keyed by chatId, which is bound as its decimal string; null stands for both "no
     * row" and "query failed".
     */
    private String queryZapyaIdFromDB(long chatId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = chatDb.getReadableDatabase();

            cursor =
                db.query(TABLE_NAME, null, COLUMN_CHATID + "=?",
                    new String[] { String.valueOf(chatId) }, null, null, null);

            if (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_ZID));
                long cid = cursor.getLong(cursor.getColumnIndex(COLUMN_CHATID));
                return id;
            } else {
                Logger.logError("im", "chatId not found in db " + chatId);
                return null;
            }

        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
    }

    public void cacheId(String zapyaId, long chatId) {
        // A null zapyaId or a negative chatId is logged and ignored before the lock is taken.
        if (zapyaId == null || chatId < 0) {
            Logger.logError("im",
                String.format("invalid value (%s, %d) ", zapyaId, chatId));
            return;
        }

        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // Also loads an existing pair into both maps; a positive result means the pair is
                // known and nothing is written.
                if (queryChatId(zapyaId) > 0) {
                    return;
                }

                // The inserted pair is not put into the maps here; the next queryChatId or
                // queryZapyaId reads it back from the database.
                db = chatDb.getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_ZID, zapyaId);
                cv.put(COLUMN_CHATID, chatId);

                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
                long pos = db.insert(TABLE_NAME, null, cv);
                Logger.logInfo("im", "insert row:" + pos);
            } catch (Exception e) {
                Logger.logErrorWithException("im", e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }

        }
    }

    /**
     * Opens chat_id.db at version 1; onCreate builds the table and onUpgrade leaves existing data
     * untouched.
     */
    private class ChatDbHelper extends SQLiteOpenHelper {

        public ChatDbHelper(Context context, int version) {
            super(context, DATABASE_NAME, null, version);
        }

        /**
         * 创建表
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            Logger.logDebug("im", DATABASE_CREATE);
        }

        /**
         * 更新表,表中原有数据不变
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
