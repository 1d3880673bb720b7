/*
 * Owns the SQLite database im_user.db. onCreate builds the full current schema of the contact,
 * profiles and gTable tables, and onUpgrade moves an older database forward one version at a time.
 * A process-wide instance comes from getInstance, which is built from AppContext.context, so that
 * context must be set before the first call. CONTENT_URI points at the group message table under
 * AUTHORITY.
 */
package com.brivanix.kuaiya.es.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.brivanix.kuaiya.util.SqliteColumnChecker;
import com.brivanix.library.context.AppContext;

public class ImDatabaseHelper extends SQLiteOpenHelper {

	public static String AUTHORITY = "com.brivanix.kuaiya.im_users";
	public static Uri CONTENT_URI;
	public static String GROUP_MSGS_TABLE = "res_group_msgs";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade. migrateToVersion needs a case for
	 * the new number, or it reaches default and changes nothing.
	 */
	private static int DB_VERSION = 11;

	private static ImDatabaseHelper instance;

	public final Object lock = new Object();

	static {
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GROUP_MSGS_TABLE);
	}

	/**
	 * Built lazily from the app context. Synchronized, so that tasks opening the database at once
	 * share one helper instead of both creating its tables.
	 */
	public static synchronized ImDatabaseHelper getInstance() {
		if (instance == null) {
			instance = new ImDatabaseHelper(AppContext.context);
		}
		return instance;
	}

	public ImDatabaseHelper(Context context) {
		super(context, "im_user.db", null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database gets every column that the migrations add, so onUpgrade never runs on
		// it.
		db.execSQL("CREATE TABLE contact (c_uid TEXT, owner TEXT, c_nk TEXT, c_pv INTEGER, c_rv INTEGER, c_rmd TEXT, "
				+ "c_rmdf INTEGER, c_ur INTEGER, c_urc INTEGER, c_ufc INTEGER, c_rm TEXT); ");
		db.execSQL("CREATE TABLE profiles (p_uid TEXT PRIMARY KEY, p_pv INTEGER, p_tm INTEGER, p_pf TEXT); ");
		String sqlGroupContacts = "create table if not exists gTable( _id integer primary key autoincrement, "
				+ "msgId integer not null, gId text not null, msg text not null);";
		db.execSQL(sqlGroupContacts);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs each step in order. For example, going from 8 to 11 runs steps 9, 10 and 11. Any
		// step number outside 8 to 11 reaches default and does nothing.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			migrateToVersion(db, i);
		}
	}

	private void migrateToVersion(SQLiteDatabase db, int version) {
		switch (version) {
		case 8:
			// Checked first because the receipt columns may already exist, and ALTER TABLE ADD
			// COLUMN fails on a duplicate column.
			boolean hasVersion = hasReceiptColumns(db);
			if (!hasVersion) {
				addReceiptColumns(db);
			}
			return;

		case 9:
			// The error is swallowed so that a column which already exists doesn't abort the
			// upgrade.
			try {
				addColumn(db, "contact", "c_ur", "INTEGER");
			} catch (Exception e) {
			}
			// Leaves the switch instead of returning, so that this step reaches the table creation
			// below.
			break;
		case 10:
			break;
		case 11:
			try {
				addColumn(db, "contact", "c_urc", "INTEGER");
				addColumn(db, "contact", "c_ufc", "INTEGER");
			} catch (Exception e) {
			}
			return;
	      default:
	    	  return;
		}
		// versions 9 and 10 both make sure the group message table exists
		String sqlGroupContacts = "create table if not exists gTable( _id integer primary key autoincrement, "
				+ "msgId integer not null, gId text not null, msg text not null);";
		// "if not exists" keeps this step harmless on a database that already has gTable.
		db.execSQL(sqlGroupContacts);
	}

	private void addReceiptColumns(SQLiteDatabase db) {
		try {
			addColumn(db, "contact", "c_rv", "INTEGER");
			addColumn(db, "contact", "c_rmdf", "INTEGER");
			addColumn(db, "contact", "c_rmd", "TEXT");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean hasReceiptColumns(SQLiteDatabase db) {
		return SqliteColumnChecker.hasColumn(db, "contact", "c_rv");
	}

	/**
	 * Table, column and type are spliced into the SQL text, so only fixed names from this class
	 * should be passed.
	 */
	private void addColumn(SQLiteDatabase db, String table, String column, String type) {
		String sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type;
		db.execSQL(sql);
	}
}
