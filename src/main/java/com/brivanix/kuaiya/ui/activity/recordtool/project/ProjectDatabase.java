/*
 * Stores record projects in one SQLite table, prj, and returns them as ProjectBase or
 * RecordProject objects built from a cursor through ColumnIndexes. Queries split rows by the
 * integer status column. save chooses between insert and update from rowId and writes only what
 * RecordProject.toContentValues reports. Every data method is synchronized on the helper, so reads
 * and writes from different threads run one at a time.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectDatabase extends SQLiteOpenHelper {

    public ProjectDatabase(Context context) {
        super(context, "recprj.db", null, 4);
    }

    /**
     * Reads all rows with status above 1 and applies the filter in memory to each row; a null
     * filter keeps everything. With ascTime the rows come oldest first by ct; otherwise SQLite
     * gives no fixed order.
     */
    protected synchronized List<RecordProject> queryWithFilter(ProjectFilter filter, boolean ascTime) {
        List<RecordProject> projects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("prj", null, "status>?", new String[]{String.valueOf(1)}, null, null, ascTime ? "ct ASC " : null);
            if (cursor != null) {
                // Indexes are looked up once per cursor rather than once per row; with a null
                // projection every column is present, so no index is -1.
                ColumnIndexes cis = ColumnIndexes.fromCursor(cursor);
                while (cursor.moveToNext()) {
                    RecordProject project = new RecordProject(cursor, cis);
                    if (filter == null || filter.accept(project)) {
                        projects.add(project);
                    }

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return projects;
    }

    /**
     * Status 2 or lower is the counterpart of queryUploaded's 3 or higher, so between them the two
     * queries cover every integer status.
     */
    protected synchronized List<ProjectBase> queryUnfinished() {
        List<ProjectBase> projects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("prj", null, "status<=?", new String[]{String.valueOf(2)}, null, null, null);
            if (cursor != null) {
                ColumnIndexes cis = ColumnIndexes.fromCursor(cursor);
                while (cursor.moveToNext()) {
                    ProjectBase project = new ProjectBase(cursor, cis);
                    projects.add(project);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return projects;
    }

    public synchronized List<ProjectBase> queryUploaded() {
        List<ProjectBase> projects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("prj", null, "status>=?", new String[]{String.valueOf(3)}, null, null, null);
            if (cursor != null) {
                ColumnIndexes cis = ColumnIndexes.fromCursor(cursor);
                while (cursor.moveToNext()) {
                    ProjectBase project = new ProjectBase(cursor, cis);
                    projects.add(project);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return projects;
    }

    /**
     * Returns the first row that matches the id, or null when none does; the object is built
     * before finally closes the cursor.
     */
    protected synchronized RecordProject queryById(int id) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("prj", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                ColumnIndexes cis = ColumnIndexes.fromCursor(cursor);
                if (cursor.moveToNext()) {
                    return new RecordProject(cursor, cis);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * db.insert returns the new row id, or -1 on failure, and that value becomes project.rowId; an
     * empty ContentValues skips the insert and leaves rowId unchanged.
     */
    protected synchronized RecordProject insert(RecordProject project) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = project.toContentValues();
        if (cv != null && cv.size() != 0) {
            project.rowId = (int) db.insert("prj", null, cv);
        }
        return project;
    }

    /**
     * Inserts a project that has no row yet, else writes its changed columns.
     */
    protected synchronized void save(RecordProject project) {
        // A rowId of 0 (never inserted) and a rowId of -1 (failed insert) both take the insert
        // path.
        if (project.rowId <= 0) {
            insert(project);
        } else {
            update(project, project.rowId);
        }
    }

    /**
     * Only the columns flagged in toContentValues are written; when nothing changed the update is
     * skipped, but toContentValues has already cleared the flags by then.
     */
    protected synchronized void update(RecordProject project, long rowId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = project.toContentValues();
        if (cv.size() != 0) {
            db.update("prj", cv, "_id=" + rowId, null);
        }
    }

    public synchronized void delete(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("prj", "_id=" + id, null);
    }

    /**
     * Only _id is fetched, since the row count alone answers the question.
     */
    public synchronized boolean existsPath(String path) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("prj", new String[]{"_id"}, "path=?", new String[]{path}, null, null, null);
            if (cursor != null) {
                result = cursor.getCount() > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Databases older than version 3 are dropped and rebuilt, which loses their rows; from version
     * 3 onward each later version is applied in turn. Example: going from 3 to 4 runs
     * upgradeToVersion(db, 4), which adds seg.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            createTable(db);
        } else {
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                upgradeToVersion(db, i);
            }
        }
    }

    private void upgradeToVersion(SQLiteDatabase db, int newVersion) {
        if (newVersion == 4) {
            db.execSQL("ALTER TABLE prj ADD COLUMN seg TEXT ");
        }
    }

    /**
     * Dropping first lets this also serve as a reset from onUpgrade; the created table already has
     * seg, so a fresh database at version 4 needs no ALTER.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS prj");
            db.execSQL("CREATE TABLE prj(_id INTEGER PRIMARY KEY autoincrement, ct INTEGER, gif_url TEXT, v_url TEXT, path TEXT, v_path TEXT, g_path TEXT, c_path TEXT, status INTEGER, progress TEXT, cover_url TEXT, source TEXT, title TEXT, resid TEXT, seg TEXT, data TEXT )");
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Column positions for one cursor; getColumnIndex yields -1 for any column the cursor lacks.
     */
    static class ColumnIndexes {
        public int idIndex;
        public int gifUrlIndex;
        public int videoUrlIndex;
        public int pathIndex;
        public int coverUrlIndex;
        public int createTimeIndex;
        public int dataIndex;
        public int statusIndex;
        public int gPathIndex;
        public int videoPathIndex;
        public int cPathIndex;
        public int progressIndex;
        public int titleIndex;
        public int sourceIndex;
        public int residIndex;
        public int segIndex;

        public static ColumnIndexes fromCursor(Cursor cursor) {
            ColumnIndexes cis = new ColumnIndexes();
            cis.idIndex = cursor.getColumnIndex("_id");
            cis.gifUrlIndex = cursor.getColumnIndex("gif_url");
            cis.videoUrlIndex = cursor.getColumnIndex("v_url");
            cis.pathIndex = cursor.getColumnIndex("path");
            cis.coverUrlIndex = cursor.getColumnIndex("cover_url");
            cis.createTimeIndex = cursor.getColumnIndex("ct");
            cis.dataIndex = cursor.getColumnIndex("data");
            cis.statusIndex = cursor.getColumnIndex("status");
            cis.gPathIndex = cursor.getColumnIndex("g_path");
            cis.videoPathIndex = cursor.getColumnIndex("v_path");
            cis.cPathIndex = cursor.getColumnIndex("c_path");
            cis.progressIndex = cursor.getColumnIndex("progress");
            cis.titleIndex = cursor.getColumnIndex("title");
            cis.sourceIndex = cursor.getColumnIndex("source");
            cis.residIndex = cursor.getColumnIndex("resid");
            cis.segIndex = cursor.getColumnIndex("seg");
            return cis;
        }
    }

    /**
     * Row test for queryWithFilter, called with each fully built RecordProject.
     */
    protected interface ProjectFilter {
        boolean accept(RecordProject project);
    }
}
