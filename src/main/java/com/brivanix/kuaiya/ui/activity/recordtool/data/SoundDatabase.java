/*
 * Keeps named voice presets in one SQLite table, sound_data, behind a lazily created singleton.
 * Mix and room size are stored as integer percentages and turned back into fractions on read. Rows
 * are addressed by their position in an unordered full-table cursor, not by id.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.brivanix.library.context.AppContext;

public class SoundDatabase extends SQLiteOpenHelper {


    public static String idColumn = BaseColumns._ID;
    public static String nameColumn = "soundName";
    public static String pitchColumn = "pitch";
    public static String mixColumn = "mix";
    public static String roomSizeColumn = "roomSize";

    private static SoundDatabase instance;
    /**
     * Not synchronized; the first caller creates the instance using the application context.
     */
    public static SoundDatabase getInstance()
    {
        if(instance == null){
            instance = new SoundDatabase(AppContext.getContext(), "SoundInfo.db", null,1);
        }
        return instance;
    }


    public SoundDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Pitch, mix and room size share the int default 0.
        String createTableSql = "CREATE TABLE sound_data(" +
                idColumn + " integer primary key autoincrement," +
                nameColumn + " Varchar(50)," +
                pitchColumn + " int default 0, " +
                mixColumn + " int default 0," +
                roomSizeColumn + " int default 0)" ;
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    SQLiteDatabase database;

    /**
     * Pitch values from the edit screen are whole semitones, so the int column keeps them. insert
     * returns -1 on failure, which gives false here.
     */
    public boolean insertSound(String name, float pitch, float mix, float roomSize) {
        database = getWritableDatabase();
        System.out.println("Debug-F: pitch  = " + pitch + " mix = " + mix + " roomsize = " + roomSize);
        ContentValues values = new ContentValues();
        values.put(nameColumn, name);
        values.put(pitchColumn, pitch);
        // mix and room size are stored as integer percentages
        values.put(mixColumn, (int)(mix * 100));
        // Truncates to a whole percent. For example, a room size of 0.35 is stored as 35.
        values.put(roomSizeColumn, (int)(roomSize * 100));
        long ret = database.insert("sound_data", null, values);
        return ret > 0;
    }
    public boolean deleteSound(int index) {
        boolean deleteSuccess = true;
        Cursor cursor = queryAll();
        // A new cursor sits before the first row, so move(index) lands on the index-th row
        // counting from 1. Index 1 is the first row; 0 or an index past the end fails.
        boolean move = cursor.move(index);
        if (move) {
            String soundName = cursor.getString(cursor.getColumnIndex(nameColumn));
            cursor.close();
            database = getWritableDatabase();
            // Deletes by name, so every row with that name is removed, not just the one at the
            // index.
            long ret = database.delete("sound_data", nameColumn + "=?", new String[]{soundName});
            deleteSuccess = ret > 0;
        } else {
            cursor.close();
            deleteSuccess = false;
        }
        return deleteSuccess;
    }

    /**
     * Same 1-based addressing as deleteSound. Returns null when the index has no row.
     */
    public SoundModel getSound(int index)
    {
        Cursor cursor = queryAll();
        SoundModel soundModel = new SoundModel();
        boolean move = cursor.move(index);
        if(move) {
            soundModel.name = cursor.getString(cursor.getColumnIndex(nameColumn));
            soundModel.pitch =  cursor.getInt(cursor.getColumnIndex(pitchColumn));
            // Reverses the percentage storage. For example, 50 becomes 0.5.
            soundModel.mix = cursor.getInt(cursor.getColumnIndex(mixColumn)) * 0.01f;
            soundModel.roomSize = cursor.getInt(cursor.getColumnIndex(roomSizeColumn)) * 0.01f;
            cursor.close();
        } else {
            cursor.close();
            soundModel = null;
        }
        return soundModel;
    }


    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll()
    {
        database = getReadableDatabase();
        return database.query("sound_data", null, null ,null , null, null,null);
    }

    public int count() {
        database = getReadableDatabase();
        Cursor cursor = database.query("sound_data", null, null ,null , null, null,null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
