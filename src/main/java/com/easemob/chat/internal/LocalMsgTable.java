/*
 * Stores chat messages and "like" messages in two tables of one SQLite database. Chat messages are
 * kept one row per conversation partner and message id, with the message serialized as JSON
 * through toString and rebuilt by parseMsg. Like messages are grouped by the message's integer
 * resId attribute: each unread row collects a JSON array of message strings, and a new row starts
 * once no unread row exists for that resId. Every public method is synchronized on the instance,
 * and database errors are logged and swallowed, so callers get an empty list, null or no change
 * instead of an exception.
 */
package com.easemob.chat.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivanix.library.log.Logger;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocalLikeMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 表持久化本地明文消息与赞消息
 * 
 */
public class LocalMsgTable {

    /**
     * Raising this runs onUpgrade step by step from the stored version.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "msgtable";
    private static final String COLUMN_ZID = "zapydId";//文本 本地明文消息的好友id
    private static final String COLUMN_MSG_ID = "msgId";
    private static final String COLUMN_TIME = "msgTime";//数值 本地明文消息的时间戳
    private static final String COLUMN_STATUS = "status";//文本 本地明文消息的发送状态
    private static final String COLUMN_MSG = "chatMsg";//文本 本地明文消息实体

    //赞表
    private static final String TABLE_NAME_LIKE = "likeMsg";
    private static final String COLUMN_L_RES_ID = "resId";//数值
    /**
     * Holds 0 for unread and 1 for read, taken from message.isRead() when a row is written.
     */
    private static final String COLUMN_L_STATUS = "status";//数值
    private static final String COLUMN_L_TIME = "msgTime";//数值
    private static final String COLUMN_L_MSG = "chatMsg";//文本 本地明文消息实体

    private static final String DATABASE_NAME = "chat_msg.db";

    /**
     * No unique constraint on partner id plus msgId; saveMessage deletes any matching row before
     * inserting to keep a single copy.
     */
    private static final String DATABASE_CREATE =
        "create table if not exists "
            + TABLE_NAME
            + "( _id integer primary key autoincrement, "
            + COLUMN_TIME
            + " integer not null, "
            + COLUMN_ZID
            + " text not null, "
            + COLUMN_MSG_ID
            + " text not null, "
            + COLUMN_STATUS
            + " text not null, "
            + COLUMN_MSG
            + " text not null);";

    /**
     * The like table's time column is built from COLUMN_TIME, which has the same name as
     * COLUMN_L_TIME, so both constants address the same column.
     */
    private static final String DATABASE_CREATE_LIKE =
        "create table if not exists "
            + TABLE_NAME_LIKE
            + "( _id integer primary key autoincrement, "
            + COLUMN_TIME
            + " integer not null, "
            + COLUMN_L_RES_ID
            + " integer not null, "
            + COLUMN_L_STATUS
            + " integer not null, "
            + COLUMN_L_MSG
            + " text not null);";

    MsgDbHelper msgDb;

    public LocalMsgTable(Context context) {
        this.msgDb = new MsgDbHelper(context, DATABASE_VERSION);
    }

    public void close() {
        msgDb.close();
    }

    /**
     * Returns every stored message with this partner in the order SQLite yields rows, since no
     * ordering is requested. If a row fails to parse, the loop stops and the rows parsed before it
     * are still returned.
     */
    public synchronized List<EMMessage> getMessages(String zapyaId) {
        ArrayList<EMMessage> messages = new ArrayList<EMMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = msgDb.getReadableDatabase();
            cursor =
                db.query(TABLE_NAME, null, COLUMN_ZID + "=? ", new String[] { zapyaId }, null,
                        null, null);

            while (cursor.moveToNext()) {
                EMMessage message = parseMsg(cursor);

                messages.add(message);
            }
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * The other party of every stored conversation.
     */
    public synchronized List<String> getConversationIds() {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // DISTINCT gives each partner id once, however many messages it has.
            cursor = msgDb.getReadableDatabase().rawQuery("SELECT DISTINCT " + COLUMN_ZID + " FROM " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Returns the first row matching both partner and message id, or null when none matches or the
     * query throws.
     */
    public synchronized EMMessage getMessage(String zapyaId, String msgId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = msgDb.getReadableDatabase();
            cursor =
                db.query(TABLE_NAME, null, COLUMN_ZID + "=? and " + COLUMN_MSG_ID + "=?",
                        new String[] { zapyaId, msgId }, null, null, null);

            if (cursor.moveToNext()) {
                EMMessage message = parseMsg(cursor);
                return message;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;

    }

    /**
     * Replaces a row only if one already exists for this partner and message id; otherwise nothing
     * is stored. The partner is the recipient when the sender is the logged-in user, e.g. from
     * "me" to "bob" with username "me" gives "bob".
     */
    public synchronized void updateMessage(EMMessage message) {
        String id = message.getFrom();
        if (id.equals(EMChatManager.getInstance().username)) {
            id = message.getTo();
        }

        EMMessage msg = getMessage(id, message.getMsgId());
        if (msg != null) {
            deleteMessage(id, message.getMsgId());
            insertMessage(message);
        }
    }

    /**
     * Insert-or-replace: any existing row with the same partner and message id is removed first,
     * then the message is inserted.
     */
    public synchronized void saveMessage(EMMessage message) {
        String id = message.getFrom();
        if (id.equals(EMChatManager.getInstance().username)) {
            id = message.getTo();
        }

        EMMessage msg = getMessage(id, message.getMsgId());

        if (msg != null) {
            deleteMessage(id, message.getMsgId());
        }

        insertMessage(message);
    }

    /**
     * The status is stored as the enum constant name and the whole message as its toString text,
     * which parseMsg later reads back as a JSONObject.
     */
    private synchronized void insertMessage(EMMessage message) {
        String id = message.getFrom();
        if (id.equals(EMChatManager.getInstance().username)) {
            id = message.getTo();
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TIME, message.getMsgTime());
        cv.put(COLUMN_ZID, id);
        cv.put(COLUMN_MSG_ID, message.getMsgId());
        cv.put(COLUMN_STATUS, message.status.name());
        cv.put(COLUMN_MSG, message.toString());

        try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }

    public synchronized void deleteMessages(String zapyaId) {
        try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.delete(TABLE_NAME, COLUMN_ZID + "=?", new String[] { zapyaId });
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }

    public synchronized void deleteMessage(String zapyaId, String msgId) {
        try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.delete(TABLE_NAME, COLUMN_ZID + "=? and " + COLUMN_MSG_ID + "=?", new String[] {
                    zapyaId, msgId });
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }

    /**
     * Time, message id and status come from their own columns and override what the JSON holds.
     * Direction is SEND when the sender is the current user, with the partner column as recipient,
     * and RECEIVE otherwise, with the current user as recipient. The chat type is always Chat. An
     * unknown status name makes valueOf throw, which the calling method's catch block logs.
     */
    private EMMessage parseMsg(Cursor cursor) throws JSONException {
        String s = cursor.getString(cursor.getColumnIndex(COLUMN_MSG));
        JSONObject joMsg = new JSONObject(s);
        EMMessage message = new EMMessage(joMsg);
        message.setMsgTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
        String zapyaId = cursor.getString(cursor.getColumnIndex(COLUMN_ZID));
        if (message.getFrom().equals(EMChatManager.getInstance().username) ) {
            message.direct = EMMessage.Direct.SEND;
            message.setTo(zapyaId);
        } else{
            message.direct = EMMessage.Direct.RECEIVE;
            message.setTo(EMChatManager.getInstance().username);
        }
        
        message.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID)));
        message.status =
            EMMessage.Status.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
        message.setChatType(EMMessage.ChatType.Chat);
        return message;
    }

    ////////////////////////////////赞相关
    public synchronized List<LocalLikeMsg> getLikeMessages() {
        ArrayList<LocalLikeMsg> messages = new ArrayList<LocalLikeMsg>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = msgDb.getReadableDatabase();
            cursor =
                db.query(TABLE_NAME_LIKE, null, null, null, null,
                        null, null);

            while (cursor.moveToNext()) {
            	LocalLikeMsg message = parseData(cursor);

                messages.add(message);
            }
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }
    
	/**
	 * Returns the unread row for this resId, or null when there is none or the query fails.
	 */
	public synchronized LocalLikeMsg getLikeMessages(int resID) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = msgDb.getReadableDatabase();
            cursor =
                db.query(TABLE_NAME_LIKE, null, COLUMN_L_RES_ID + "=? and "+COLUMN_L_STATUS+"=0", new String[] { String.valueOf(resID) }, null,
                        null, null);

            if (cursor.moveToNext()) {
            	LocalLikeMsg message = parseData(cursor);
                return message;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;

    }
    
    /**
     * Appends the new message to the row's existing list, so a row holding 2 entries is rewritten
     * with 3. Time and status are overwritten by the new message's values; if that message is
     * read, the row's status becomes 1, and the next like for this resId starts a new row.
     */
    public synchronized void updateLikeMessage(LocalLikeMsg msg,EMMessage message){
    	// A message without a resId attribute is filed under -1.
    	int resID = message.getIntAttribute("resId", -1);
    	JSONArray list = msg.msgListToJson();
    	list.put(message.toString());
    	ContentValues cv = new ContentValues();
        cv.put(COLUMN_L_TIME, message.getMsgTime());
        cv.put(COLUMN_L_RES_ID, resID);
        cv.put(COLUMN_L_STATUS, message.isRead()?1:0);
        cv.put(COLUMN_L_MSG, list.toString());
        
        try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            // Only the unread row of that resId, the one getLikeMessages(resID) returned, receives
            // this list, time and status.
            db.update(TABLE_NAME_LIKE, cv, COLUMN_L_RES_ID+"=? and "+COLUMN_L_STATUS+"=0",new String[]{String.valueOf(resID)});
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }
    
    /**
     * Removes all like rows, read or unread.
     */
    public synchronized void deleteLikeMessage(){
    	try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.delete(TABLE_NAME_LIKE, null, null);
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }
    
    /**
     * Marks every like row as read, so the next like for any resId starts a fresh row instead of
     * extending an old one.
     */
    public synchronized void resetLikeMsgRead(){
    	ContentValues cv = new ContentValues();
    	cv.put(COLUMN_L_STATUS, 1);
    	try { 
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.update(TABLE_NAME_LIKE, cv,null,null);
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }

    /**
     * Appends to the unread row for the message's resId if there is one; otherwise it creates a
     * new row.
     */
    public synchronized void saveLikeMessage(EMMessage message) {
    	LocalLikeMsg msg = findResLike(message);

        if (msg != null) {
        	updateLikeMessage(msg,message);
        } else {
        	insertLikeMessage(message);
        }
    }
    
    private synchronized LocalLikeMsg findResLike(EMMessage message){
    	int resID = message.getIntAttribute("resId", -1);
    	return getLikeMessages(resID);
    }

    /**
     * Starts a row whose list holds just this message.
     */
    private synchronized void insertLikeMessage(EMMessage message) {
    	int resID = message.getIntAttribute("resId", -1);
    	JSONArray list = new JSONArray();
    	list.put(message.toString());
    	
    	ContentValues cv = new ContentValues();
        cv.put(COLUMN_L_TIME, message.getMsgTime());
        cv.put(COLUMN_L_RES_ID, resID);
        cv.put(COLUMN_L_STATUS, message.isRead()?1:0);
        cv.put(COLUMN_L_MSG, list.toString());
        
        try {
            SQLiteDatabase db = msgDb.getWritableDatabase();
            db.insert(TABLE_NAME_LIKE, null, cv);
        } catch (Exception e) {
            Logger.logErrorWithException("im", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds a like entry from its row; a list column that is not valid JSON array text throws
     * JSONException to the caller.
     */
    private LocalLikeMsg parseData(Cursor cursor) throws JSONException {
        String s = cursor.getString(cursor.getColumnIndex(COLUMN_L_MSG));
        LocalLikeMsg msg = new LocalLikeMsg();
        msg.setMsgList(new JSONArray(s));
        msg.time = cursor.getLong(cursor.getColumnIndex(COLUMN_L_TIME));
        msg.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_L_RES_ID));
        msg.status = cursor.getInt(cursor.getColumnIndex(COLUMN_L_STATUS));
        return msg;
    }

    private class MsgDbHelper extends SQLiteOpenHelper {

        public MsgDbHelper(Context context, int version) {
            super(context, DATABASE_NAME, null, version);
        }

        /**
         * 创建表
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install at version 4 gets both tables directly, without passing through
            // onUpgrade.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_LIKE);
            Logger.logInfo("im", DATABASE_CREATE);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Logs how many chat message rows exist each time the database is opened.
            Logger.logDebug("im", "msgtable rows number="
                + DatabaseUtils.queryNumEntries(db, TABLE_NAME));
        }

        /**
         * 逐版本升级表结构
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies each step from the stored version to the current one; going from version 2
            // to 4 runs step 3 (create the like table) and then step 4.
            int version = oldVersion + 1;

            while (version <= newVersion) {
                switch (version) {
                    // Version 2 needs no schema change.
                    case 2:

                        break;
                    case 3:
                        db.execSQL(DATABASE_CREATE_LIKE);
                        break;
                    case 4:
                    	// Dropping msgtable discards every stored chat message; the like table and
                    	// its rows are kept.
                    	db.execSQL("drop table "+TABLE_NAME);
                    	db.execSQL(DATABASE_CREATE);
                    	break;
                }

                version++;
            }
        }
    }
}
