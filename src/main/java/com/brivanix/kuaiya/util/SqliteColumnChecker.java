/*
 * Tests whether a SQLite table has a named column by reading the column names of an empty query
 * result.
 */
package com.brivanix.kuaiya.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqliteColumnChecker {

    /**
     * @return true表示 table的column存在。否则false不存在
     */
    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean hasColumn = false;
        try {
            // LIMIT 0 returns no rows but still carries the table's column list; a missing table
            // throws, and the catch turns that into false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                hasColumn = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return hasColumn;
    }

}
