/*
 * Maintains a SQLite table of files queued for backup and exposes static helpers to insert rows,
 * query them by upload state, total sizes and counts, move rows between UploadState values and
 * delete them. Each row has an autoincrement id and is unique per name-and-path pair. Every state
 * is stored as its UploadState ordinal in the status column, so reads and filters depend on the
 * enum's constant order staying fixed. Callers pass an open SQLiteDatabase to each method, and
 * createTable must have run before any other call. Methods that return a Cursor hand it to the
 * caller, who must close it; most others log SQLException and return 0 or null.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.query.QueryArgs;
import com.ixvoza.cloud.application.filesystem.FileTypeInfo;
import com.ixvoza.cloud.application.filesystem.MediaItemId;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ArrayChunker;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods and one static column array, so every call works solely through the
 * database handle passed in.
 */
public class BackupListDao {

    /**
     * Qualified column list in the same order as the table definition; getPendingUploadsFilePaths
     * reads by FileColumn ordinal, so this order must stay aligned with the enum's declaration
     * order.
     */
    public static final String[] projection = {
        "BackupListTable." + FileColumn.ID.toString(),
        "BackupListTable." + FileColumn.FILE_NAME.toString(),
        "BackupListTable." + FileColumn.FILE_SIZE.toString(),
        "BackupListTable." + FileColumn.FILE_TYPE.toString(),
        "BackupListTable." + FileColumn.FILE_CHECKSUM.toString(),
        "BackupListTable." + FileColumn.FILE_PATH.toString(),
        "BackupListTable." + FileColumn.FILE_TIMESTAMP.toString(),
        "BackupListTable." + FileColumn.FILE_ALTERNATE_ID.toString(),
        "BackupListTable." + FileColumn.FILE_STATUS.toString()
    };

    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE(name, path) clause is what insertFile's CONFLICT_REPLACE acts on: a second
        // insert with the same name and path removes the old row and adds a new one with a fresh
        // id. Only the name column is declared NOT NULL.
        String query = "CREATE TABLE BackupListTable (" +
                FileColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                FileColumn.FILE_NAME + " TEXT NOT NULL, " +
                FileColumn.FILE_SIZE + " INTEGER," +
                FileColumn.FILE_TYPE + " INTEGER," +
                FileColumn.FILE_CHECKSUM + " TEXT," +
                FileColumn.FILE_PATH + " TEXT," +
                FileColumn.FILE_TIMESTAMP + " INTEGER," +
                FileColumn.FILE_ALTERNATE_ID + " INTEGER," +
                FileColumn.FILE_STATUS + " INTEGER, " +
                "UNIQUE(" + FileColumn.FILE_NAME + ", " + FileColumn.FILE_PATH + "));";
        // The statement has no IF NOT EXISTS, so running it on a database that already has the
        // table throws SQLException.
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database where the table was never created.
        db.execSQL("DROP TABLE IF EXISTS BackupListTable;");
    }

    /**
     * Inserts or replaces a row and returns its row id, always writing an empty string as the
     * checksum. A zero size is rejected with -1 before the database is touched, while a thrown
     * SQLException is logged and yields 0.
     */
    public static long insertFile(SQLiteDatabase db, String fileName, long fileSize, int fileType,
                                  String filePath, long fileTimestamp, long fileAlternateId, int fileStatus) {
        if (fileSize == 0) {
            return -1;
        }

        ContentValues cv = new ContentValues();
        cv.put(FileColumn.FILE_NAME.toString(), fileName);
        cv.put(FileColumn.FILE_SIZE.toString(), fileSize);
        cv.put(FileColumn.FILE_TYPE.toString(), fileType);
        cv.put(FileColumn.FILE_CHECKSUM.toString(), "");
        cv.put(FileColumn.FILE_PATH.toString(), filePath);
        cv.put(FileColumn.FILE_TIMESTAMP.toString(), fileTimestamp);
        cv.put(FileColumn.FILE_ALTERNATE_ID.toString(), fileAlternateId);
        cv.put(FileColumn.FILE_STATUS.toString(), fileStatus);

        long id = 0;
        try {
            // With CONFLICT_REPLACE, a row sharing this name and path is deleted first, so the
            // returned id differs from the old row's id and anything holding the old id no longer
            // matches a row.
            id = db.insertWithOnConflict("BackupListTable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException ex) {
            AppLogger.error(ex);
        }
        return id;
    }

    /**
     * Returns the id of an existing row that matches path, size and alternate id, otherwise
     * inserts through insertFile. A matched row is returned as is, so the name, type, timestamp
     * and status passed here are ignored for it. The lookup key differs from the table's unique
     * key: if /a/x.jpg is stored at 100 bytes and this is called with 120 bytes, no row matches,
     * and insertFile replaces the old row with a new one.
     */
    public static long getOrInsertFile(SQLiteDatabase db, String fileName, long fileSize, int fileType,
                                       String filePath, long fileTimestamp, long fileAlternateId, int fileStatus) {
        if (fileSize == 0) {
            return -1;
        }

        String columns[] = { FileColumn.ID.toString() };
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_PATH.toString()).append("=?").append(" AND ");
        selection.append(FileColumn.FILE_SIZE.toString()).append("=?").append(" AND ");
        selection.append(FileColumn.FILE_ALTERNATE_ID.toString()).append("=?");
        String args[] = new String[]{ filePath, String.valueOf(fileSize), String.valueOf(fileAlternateId) };

        Cursor cursor = null;
        try {
            cursor = db.query("BackupListTable", columns, selection.toString(), args, null, null, null);
            // A failed lookup is only logged, and control falls through to the insert below.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(FileColumn.ID.toString()));
            }
        } catch (SQLException ex) {
            AppLogger.error("GetFileStatusByPath " + filePath + " failed, reason: ", ex);
        } finally {
            CursorUtils.close(cursor);
        }

        // Reached when no row matched or the lookup threw. The zero-size check above has already
        // returned, so insertFile's own check cannot trigger here.
        return insertFile(db, fileName, fileSize, fileType, filePath, fileTimestamp, fileAlternateId, fileStatus);
    }

    /**
     * Delegates with a threshold of 0, which the full overload treats as no timestamp filter.
     */
    public static Cursor queryNotUploaded(SQLiteDatabase db, List<Integer> fileTypes,
                                                 String limit, Boolean orderByAsc) {
        return queryNotUploaded(db, fileTypes, limit, orderByAsc, 0);
    }

    /**
     * Selects NOT_UPLOADED rows, optionally narrowed to the listed type values and to timestamps
     * strictly above a positive threshold, and returns an open cursor over all columns. For
     * fileTypes [0, 2] and threshold 500, the selection reads status=N AND (type=0 OR type=2) AND
     * timestamp > 500, where N is the NOT_UPLOADED ordinal; these values are inlined, not bound.
     * limit goes to SQLite's LIMIT clause, and null leaves the result unbounded.
     */
    public static Cursor queryNotUploaded(SQLiteDatabase db, List<Integer> fileTypes,
                                                 String limit, Boolean orderByAsc, long timestampThreshold) {

        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_STATUS.toString()).append("=").append(UploadState.NOT_UPLOADED.ordinal());

        if (fileTypes != null && !fileTypes.isEmpty()) {
            selection.append(" AND (");
            for (int i = 0, size = fileTypes.size(); i < size; ++i) {
                selection.append(FileColumn.FILE_TYPE.toString()).append("=").append(fileTypes.get(i));
                if (i < size - 1) {
                    selection.append(" OR ");
                }
            }
            selection.append(")");
        }

        if (timestampThreshold > 0) {
            selection.append(" AND ").append(FileColumn.FILE_TIMESTAMP.toString())
                    .append(" > ").append(timestampThreshold);
        }

        String orderBy = FileColumn.FILE_TIMESTAMP.toString();
        // Rows sort by timestamp ascending by default. Only a non-null true flag appends DESC,
        // putting the newest rows first; null or false keep ascending order.
        if (orderByAsc != null && orderByAsc) {
            orderBy += " DESC";
        }

        return db.query("BackupListTable", null, selection.toString(), null, null, null, orderBy, limit);
    }

    /**
     * Returns rows in either the NOT_UPLOADED or IGNORED state, grouped by status ordinal
     * ascending and newest first within each group; the caller closes the cursor.
     */
    public static Cursor queryNotUploadedOrIgnored(SQLiteDatabase db) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_STATUS.toString()).append(" IN ")
        .append("(").append(UploadState.NOT_UPLOADED.ordinal())
        .append(", ").append(UploadState.IGNORED.ordinal())
        .append(")");

        String orderBy = FileColumn.FILE_STATUS.toString() + " ASC, " +
                FileColumn.FILE_TIMESTAMP.toString() + " DESC";

        return db.query("BackupListTable", null, selection.toString(), null, null, null, orderBy, null);
    }

    /**
     * Cursor over all columns of NOT_CHECKED rows in no declared order; the status ordinal is
     * bound as a string argument.
     */
    public static Cursor queryNotChecked(SQLiteDatabase db) {
        String selection = FileColumn.FILE_STATUS.toString() + "=?";
        String[] args = {String.valueOf(UploadState.NOT_CHECKED.ordinal())};

        return db.query("BackupListTable", null, selection, args, null, null, null);
    }

    /**
     * Collects the paths of PENDING_UPLOAD rows. It returns null, not an empty list, both when
     * nothing matches and when the query fails, so callers must null-check.
     */
    public static List<String> getPendingUploadsFilePaths(SQLiteDatabase db) {
        List<String> itemList = null;
        Cursor cursor = null;

        try {
            String selection = FileColumn.FILE_STATUS.toString() + "= ?";
            String[] selectionArgs = {String.valueOf(UploadState.PENDING_UPLOAD.ordinal())};

            cursor = db.query("BackupListTable", projection, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                itemList = new ArrayList<String>();

                do {
                    // Reads by FileColumn ordinal and relies on the projection array listing
                    // columns in enum order; in that array the path sits at index 5.
                    itemList.add(cursor.getString(FileColumn.FILE_PATH.ordinal()));
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.getPendingUploadsFilePaths() failed", ex);
        } finally {
            CursorUtils.close(cursor);
        }

        return itemList;
    }

    /**
     * Shorthand for getNotUploadedSize with no timestamp filter.
     */
    public static long getTotalNotUploadedSize(SQLiteDatabase db) {
        return getNotUploadedSize(db, 0);
    }

    /**
     * Sums the sizes of NOT_UPLOADED rows, counting only timestamps above the threshold when it is
     * positive. Unlike most methods here, a SQLException is not caught and reaches the caller,
     * though the finally block still closes the cursor.
     */
    public static long getNotUploadedSize(SQLiteDatabase db, long timestampThreshold) {
        long size = 0;

        StringBuffer query = new StringBuffer();
        query.append("SELECT SUM(").append(FileColumn.FILE_SIZE.toString()).append(") ")
                .append("FROM ").append("BackupListTable")
                .append(" WHERE ")
                .append(FileColumn.FILE_STATUS.toString()).append(" = ").append(UploadState.NOT_UPLOADED.ordinal());

        if (timestampThreshold > 0) {
            query.append(" AND ").append(FileColumn.FILE_TIMESTAMP.toString())
                    .append(" > ").append(timestampThreshold);
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(0);
            }
        } finally {
            CursorUtils.close(cursor);
        }

        return size;
    }

    /**
     * Counts with no timestamp filter.
     */
    public static long countNotUploaded(SQLiteDatabase db, List<Integer> fileTypes) {
        return countNotUploaded(db, fileTypes, 0);
    }

    /**
     * Counts NOT_UPLOADED rows, optionally filtered by type and by a positive timestamp threshold,
     * and returns 0 on failure. Unlike queryNotUploaded, the type values are bound: for fileTypes
     * [1, 3] the text becomes status = ? AND type IN (?,?) with args {N, "1", "3"}. The threshold
     * is still inlined.
     */
    public static long countNotUploaded(SQLiteDatabase db, List<Integer> fileTypes, long timestampThreshold) {

        long count = 0;
        Cursor cursor = null;

        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT COUNT(*) FROM ").append("BackupListTable").append(" WHERE ")
                    .append(FileColumn.FILE_STATUS.toString()).append(" = ?");

            final String[] args;

            if (fileTypes != null && ! fileTypes.isEmpty()) {
                // Slot 0 holds the status value, so each type goes at index i + 1 to line up with
                // its placeholder.
                args = new String[fileTypes.size() + 1];
                args[0] = String.valueOf(UploadState.NOT_UPLOADED.ordinal());

                query.append(" AND ").append(FileColumn.FILE_TYPE.toString()).append(" IN (");
                for (int i = 0, size = fileTypes.size(); i < size; ++i) {
                    query.append("?,");
                    args[i + 1] = String.valueOf(fileTypes.get(i));
                }
                // Drops the trailing comma left by the loop; the list is non-empty in this branch,
                // so at least one "?," exists to trim.
                query.setLength(query.length() - 1);
                query.append(")");
            } else {
                args = new String[]{ String.valueOf(UploadState.NOT_UPLOADED.ordinal()) };
            }

            if (timestampThreshold > 0) {
                query.append(" AND ").append(FileColumn.FILE_TIMESTAMP.toString()).append(" > ").append(timestampThreshold);
            }

            cursor = db.rawQuery(query.toString(), args);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
        } catch (SQLException ex) {
            AppLogger.error("Querying count of the files ready for backup failed, reason: ", ex);
        } finally {
            CursorUtils.close(cursor);
        }

        return count;
    }

    /**
     * Sets the status on every row whose path is in the list and returns the total rows changed;
     * null or empty input returns 0 with no statement run. Each chunk is a separate update, so a
     * failing chunk is logged and skipped while the others still apply, and the result counts only
     * the chunks that succeeded.
     */
    public static long updateStatusByPaths(SQLiteDatabase db, List<String> filePaths, UploadState status) {
        if (filePaths == null || filePaths.size() == 0) {
            return 0;
        }

        long affectedRows = 0;
        String[] ids = filePaths.toArray(new String[filePaths.size()]);
        // Paths are updated in chunks of 100 bound arguments per statement
        for (String[] chunk : ArrayChunker.chunk(ids, 100)) {
            // For 250 paths this loop runs three updates, with 100, 100 and 50 placeholders,
            // keeping each statement within SQLite's default limit on bound variables.
            StringBuilder selection = new StringBuilder();
            selection.append(FileColumn.FILE_PATH.toString()).append(" IN (");
            // The placeholder count must equal chunk.length because the chunk itself is passed as
            // the bound arguments.
            QueryArgs.appendPlaceholders(chunk.length, selection);
            selection.append(")");

            ContentValues values = new ContentValues();
            values.put(FileColumn.FILE_STATUS.toString(), status.ordinal());

            try {
                long count = db.update("BackupListTable", values, selection.toString(), chunk);
                affectedRows += count;
            } catch (SQLException ex) {
                AppLogger.error("Unable to update status", ex);
            }
        }

        return affectedRows;
    }

    /**
     * Sets the status on rows whose id is in the list, optionally only rows of the given types,
     * and returns the rows changed or 0 on failure. Null entries in the list are skipped, and ids
     * and types are inlined rather than bound. For ids [7, 9] and types [0] the selection is id IN
     * (7,9) AND (type=0).
     */
    public static long updateStatusByIds(SQLiteDatabase db, List<Long> ids, List<Integer> fileTypes,
                                         UploadState status) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.ID.toString()).append(" IN ").append("(");
        for (Long id : ids) {
            if (id != null) {
                selection.append(id).append(",");
            }
        }
        // Removes the comma left after the last appended id.
        selection.setLength(selection.length() - 1);
        selection.append(")");

        if (fileTypes != null && !fileTypes.isEmpty()) {
            selection.append(" AND (");
            for (int i = 0, size = fileTypes.size(); i < size; ++i) {
                selection.append(FileColumn.FILE_TYPE.toString()).append("=").append(fileTypes.get(i));
                if (i < size - 1) {
                    selection.append(" OR ");
                }
            }
            selection.append(")");
        }

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), status.ordinal());

        long affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), null);
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.updateUploadStatus() failed", ex);
        }

        return affectedRows;
    }

    /**
     * Sets the status on every row with this exact name and size. The table is unique only on name
     * plus path, so copies of one file under different paths all change together.
     */
    public static long updateStatusByNameAndSize(SQLiteDatabase db, String fileName, long fileSize, UploadState status) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_NAME.toString()).append("=?").append(" AND ");
        selection.append(FileColumn.FILE_SIZE.toString()).append("=?");
        String args[] = new String[]{ fileName, String.valueOf(fileSize) };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), status.ordinal());

        long affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.updateUploadStatus() failed", ex);
        }

        return affectedRows;
    }

    /**
     * Moves every row in state from to state to in one statement and returns the number changed,
     * or 0 if none matched or the update failed.
     */
    public static int updateStatus(SQLiteDatabase db, UploadState from, UploadState to) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_STATUS.toString()).append("=?");
        String[] args = { String.valueOf(from.ordinal()) };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), to.ordinal());

        int affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.updateUploadStatus() failed", ex);
        }

        return affectedRows;
    }

    /**
     * Performs the same transition as updateStatus, but when fileTypes is non-empty it touches
     * only rows whose type equals a listed value; null or an empty list applies it to all types.
     */
    public static int updateStatusWithTypes(SQLiteDatabase db, List<Integer> fileTypes, UploadState from, UploadState to) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_STATUS.toString()).append("=?");

        if (fileTypes != null && !fileTypes.isEmpty()) {
            selection.append(" AND (");
            for (int i = 0, size = fileTypes.size(); i < size; ++i) {
                selection.append(FileColumn.FILE_TYPE.toString()).append("=").append(fileTypes.get(i));
                if (i < size - 1) {
                    selection.append(" OR ");
                }
            }
            selection.append(")");
        }

        String[] args = { String.valueOf(from.ordinal()) };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), to.ordinal());

        int affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.updateUploadStatus() failed", ex);
        }

        return affectedRows;
    }

    /**
     * Moves rows from one state to another when their timestamp is strictly before dateTaken
     * (before true) or strictly after it (before false); a row whose timestamp equals dateTaken
     * never changes. With dateTaken 1000 and before true, a row at 999 moves and rows at 1000 or
     * 1001 stay.
     */
    public static int updateStatusByTimestamp(SQLiteDatabase db, UploadState from, UploadState to, long dateTaken, boolean before) {
        StringBuffer where = new StringBuffer();
        where.append(FileColumn.FILE_STATUS.toString()).append("=?").append(" AND ");
        where.append(FileColumn.FILE_TIMESTAMP.toString()).append(before ? " < " : " > ").append("?");

        // dateTaken is bound as text, and SQLite's INTEGER affinity on the timestamp column
        // converts it to a number before comparing.
        String[] whereArgs = { String.valueOf(from.ordinal()), String.valueOf(dateTaken) };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), to.ordinal());

        int affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, where.toString(), whereArgs);
        } catch (SQLException ex) {
            AppLogger.error("Error executing statement", ex);
        }

        return affectedRows;
    }

    /**
     * Sets the status on rows with exactly this path. Since the unique key is name plus path,
     * several rows can share a path when their names differ, and all of them change.
     */
    public static long updateStatusByPath(SQLiteDatabase db, String filePath, UploadState status) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_PATH.toString()).append("=?");
        String[] args = { filePath };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_STATUS.toString(), status.ordinal());

        long affectedRows = 0;

        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("Error executing statement", ex);
        }

        return affectedRows;
    }

    /**
     * Rewrites the path of every row matching name and size and returns the rows changed. If the
     * new path would give a row the same name and path as another row, the unique constraint makes
     * the statement fail as a whole; that is logged and 0 is returned.
     */
    public static long updatePath(SQLiteDatabase db, String filePath, String fileName, long fileSize) {
        StringBuffer selection = new StringBuffer();
        selection.append(FileColumn.FILE_NAME.toString()).append("=?").append(" AND ");
        selection.append(FileColumn.FILE_SIZE.toString()).append("=?");
        String args[] = new String[]{ fileName, String.valueOf(fileSize) };

        ContentValues values = new ContentValues();
        values.put(FileColumn.FILE_PATH.toString(), filePath);

        long affectedRows = 0;
        try {
            affectedRows = db.update("BackupListTable", values, selection.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("BackupListTable.updatePath() failed", ex);
        }

        return affectedRows;
    }

    /**
     * Grouped totals with no timestamp filter.
     */
    public static FileTypeInfo[] getGroupedSizes(SQLiteDatabase db) {
        return getGroupedSizes(db, 0);
    }

    /**
     * Sums size and row count per type over NOT_UPLOADED rows, limited to timestamps above a
     * positive threshold, and stores each group at the array index equal to its type id. The array
     * has four slots, so type ids must fall in 0 to 3. A type with no rows leaves its slot null,
     * and null is returned when no row matches at all. sum(1) adds one per row, which gives the
     * count. A SQLException is not caught.
     */
    public static FileTypeInfo[] getGroupedSizes(SQLiteDatabase db, long timestampThreshold) {
        FileTypeInfo[] items = null;

        StringBuffer query = new StringBuffer();
        query.append("SELECT ").append(FileColumn.FILE_TYPE.toString()).append(", ")
                .append("sum(").append(FileColumn.FILE_SIZE.toString()).append(") AS '").append("GROUP_SIZE_IN_BYTES").append("', ")
                .append("sum(1) AS '").append("GROUP_COUNT").append("' FROM ").append("BackupListTable")
                .append(" WHERE ")
                .append(FileColumn.FILE_STATUS.toString()).append("=").append(UploadState.NOT_UPLOADED.ordinal());

        if (timestampThreshold > 0) {
            query.append(" AND ").append(FileColumn.FILE_TIMESTAMP).append(" > ").append(timestampThreshold);
        }

        query.append(" GROUP BY ").append(FileColumn.FILE_TYPE.toString()).append(";");

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);

            if (cursor != null && cursor.moveToFirst()) {
                items = new FileTypeInfo[4];
                do {
                    FileTypeInfo item = readFileGroup(cursor);
                    items[item.getTypeId()] = item;
                } while (cursor.moveToNext());
            }
        } finally {
            CursorUtils.close(cursor);
        }

        return items;
    }

    /**
     * Returns one combined size and count over NOT_UPLOADED and IGNORED rows, with no type
     * grouping. The query has no type column, so readFileGroup fills in its fallback type of 4.
     */
    public static FileTypeInfo getNotUploadedTotals(SQLiteDatabase db) {
        FileTypeInfo item = null;

        StringBuffer query = new StringBuffer();
        query.append("SELECT ").append("sum(").append(FileColumn.FILE_SIZE.toString()).append(") ")
                .append("AS ").append("GROUP_SIZE_IN_BYTES").append(", count(" + FileColumn.ID.ordinal() + ") ")
                .append("AS ").append("GROUP_COUNT").append(" FROM ").append("BackupListTable")
                .append(" WHERE ")
                .append(FileColumn.FILE_STATUS.toString()).append(" IN ")
                .append("(").append(UploadState.NOT_UPLOADED.ordinal())
                .append(", ").append(UploadState.IGNORED.ordinal())
                .append(")");

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);

            if (cursor != null && cursor.moveToFirst()) {
                item = readFileGroup(cursor);
            }
        } finally {
            CursorUtils.close(cursor);
        }

        return item;
    }

    /**
     * Builds a FileTypeInfo from the current cursor row, looking columns up by name so it serves
     * both the grouped and the combined query. Any column the cursor lacks gets a default: type 4,
     * size 0, count 0.
     */
    private static FileTypeInfo readFileGroup(Cursor cursor) {
        int idxType = cursor.getColumnIndex(FileColumn.FILE_TYPE.toString());
        int idxSize = cursor.getColumnIndex("GROUP_SIZE_IN_BYTES");
        int idxCount = cursor.getColumnIndex("GROUP_COUNT");

        int type = idxType != -1 ? cursor.getInt(idxType) : 4;
        long size = idxSize != -1 ? cursor.getLong(idxSize) : 0;
        long count = idxCount != -1 ? cursor.getLong(idxCount) : 0;

        return new FileTypeInfo(size, count, type);
    }

    /**
     * Deletes rows whose path equals the argument exactly and returns how many were removed; a
     * failure is logged and returns 0. Several rows can match when files with different names
     * share the path.
     */
    public static long deleteByPath(SQLiteDatabase db, String filePath) {
        long rowsDeleted = 0;

        StringBuilder query = new StringBuilder();
        ArrayList<String> values = new ArrayList<String>();
        values.add(filePath);

        query.append(FileColumn.FILE_PATH)
                .append(" = ? ")
                .append(";");

        try {
            String[] args = values.toArray(new String[values.size()]);
            rowsDeleted = db.delete("BackupListTable", query.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("Delete files by " + FileColumn.FILE_PATH.ordinal() + " failed, reason: ", ex);
        }

        return rowsDeleted;
    }

    /**
     * Deletes rows whose path starts with pathPrefix, using LIKE with a trailing %. Matching is by
     * text, not by folder, so the prefix /a/b also removes /a/bc/x. A % or _ inside the prefix
     * acts as a wildcard, and SQLite's LIKE ignores the case of ASCII letters by default.
     */
    public static long deleteByPathPrefix(SQLiteDatabase db, String pathPrefix) {
        long rowsDeleted = 0;

        StringBuilder query = new StringBuilder();
        ArrayList<String> values = new ArrayList<String>();
        values.add(pathPrefix + "%");

        query.append(FileColumn.FILE_PATH)
             .append(" LIKE ? ")
             .append(";");

        try {
            String[] args = values.toArray(new String[values.size()]);
            rowsDeleted = db.delete("BackupListTable", query.toString(), args);
        } catch (SQLException ex) {
            AppLogger.error("Delete files by " + FileColumn.FILE_PATH.ordinal() + " failed, reason: ", ex);
        }

        return rowsDeleted;
    }

    /**
     * Paths of every NOT_UPLOADED row, with no timestamp filter.
     */
    public static ArrayList<String> getFilePaths(SQLiteDatabase db) {
        return getFilePaths(db, 0);
    }

    /**
     * Returns paths of NOT_UPLOADED rows in ascending timestamp order, keeping only timestamps
     * greater than the argument when it is positive. Null is returned when the cursor is null or
     * empty; otherwise the list holds at least one path. The finally block closes the cursor on
     * every path, including the early returns.
     */
    public static ArrayList<String> getFilePaths(SQLiteDatabase db, long olderThanTimestamp) {
        Cursor cursor = null;

        try {
            cursor = queryNotUploaded(db, null, null, null, olderThanTimestamp);
            if (cursor == null) return null;

            if (!cursor.moveToFirst()) return null;
            ArrayList<String> itemList = new ArrayList<String>();

            do {
                itemList.add(cursor.getString(cursor.getColumnIndex(FileColumn.FILE_PATH.toString())));
            } while(cursor.moveToNext());

            return itemList;
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /**
     * Deletes rows whose status is in the list, or, with areIncluded false, rows whose status is
     * not in it, and returns the count. A null or empty list deletes nothing and returns 0. For
     * [NOT_UPLOADED, IGNORED] with areIncluded false, the clause is NOT status IN (a, b) with the
     * two ordinals.
     */
    public static int deleteByStatus(SQLiteDatabase db, List<UploadState> statuses, boolean areIncluded) {
        int deleted = 0;
        if (statuses == null || statuses.isEmpty()) return deleted;

        try {
            StringBuilder builder = new StringBuilder();
            if (!areIncluded) {
                builder.append(" NOT ");
            }
            builder.append(FileColumn.FILE_STATUS.toString()).append(" IN (");
            for (int i = 0; i < statuses.size(); i++) {
                UploadState status = statuses.get(i);
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(status.ordinal());
            }
            builder.append(")");
            deleted = db.delete("BackupListTable", builder.toString(), null);
            AppLogger.debug(deleted + " deleted");
        } catch (SQLException ex) {
            AppLogger.error("Error deleting all not ignored files", ex);
        }
        return deleted;
    }

    /**
     * Keeps only rows whose status is listed; an empty or null list keeps everything, because
     * deleteByStatus returns early.
     */
    public static int deleteExceptStatuses(SQLiteDatabase db, List<UploadState> statuses) {
        return deleteByStatus(db, statuses, false);
    }

    /**
     * Deletes every row in the given state; a null state deletes nothing and returns 0.
     */
    public static int deleteByStatusOrEmpty(SQLiteDatabase db, UploadState statusToBeDeleted) {
        if (statusToBeDeleted != null) {
            return deleteByStatus(db, Collections.singletonList(statusToBeDeleted), true);
        } else {
            return 0;
        }
    }

    /**
     * Reads the status of the first row with this path and maps the stored ordinal back to an
     * UploadState. Null means there was no row or a logged SQLException. A stored value outside
     * the enum's range throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static UploadState getStatusByPath(SQLiteDatabase db, String filePath) {
        String columns[] = { FileColumn.FILE_STATUS.toString() };
        String selection = FileColumn.FILE_PATH.toString() + "=?";
        String[] args = { filePath };

        Cursor cursor = null;
        try {
            cursor = db.query("BackupListTable", columns, selection, args, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(FileColumn.FILE_STATUS.toString()));
                return UploadState.values()[status];
            }
        } catch (SQLException ex) {
            AppLogger.error("GetFileStatusByPath " + filePath + " failed, reason: ", ex);
        } finally {
            CursorUtils.close(cursor);
        }

        return null;
    }

    /**
     * Returns an open cursor holding only the alternate id and type columns of rows with this
     * path; the caller owns it and must close it.
     */
    public static Cursor queryAlternateIdAndTypeByPath(SQLiteDatabase db, String filePath) {
        String[] projection = {
                FileColumn.FILE_ALTERNATE_ID.toString(),
                FileColumn.FILE_TYPE.toString()
        };

        String selection = FileColumn.FILE_PATH.toString() + "=?";
        String[] selectionArgs = { filePath };

        return db.query("BackupListTable", projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Returns up to count NOT_UPLOADED rows of types 0 and 2 as MediaItemId values, passing true
     * so queryNotUploaded sorts them newest first. Rows of size 0 or less are skipped after the
     * limit has applied, so the list can be shorter than count. A query failure is logged and
     * yields whatever was gathered so far, never null.
     */
    public static ArrayList<MediaItemId> getLatestFiles(SQLiteDatabase db, int count) {
        ArrayList<MediaItemId> itemList = new ArrayList<MediaItemId>();
        Cursor cursor = null;

        try {
            List<Integer> fileTypes = new ArrayList<Integer>();
            fileTypes.add(Integer.valueOf(0));
            fileTypes.add(Integer.valueOf(2));

            cursor = queryNotUploaded(db, fileTypes, String.valueOf(count), true);
            if (cursor != null) {
                // A fresh cursor sits before the first row, so calling moveToNext alone visits
                // every row.
                while (cursor.moveToNext()) {
                    // Columns are read by FileColumn ordinal on a cursor over all table columns,
                    // which relies on createTable declaring them in enum order. The alternate id
                    // is read as text although it is stored as an integer.
                    if (cursor.getLong(FileColumn.FILE_SIZE.ordinal()) > 0) {
                        itemList.add(new MediaItemId(
                                cursor.getLong(FileColumn.ID.ordinal()),
                                cursor.getLong(FileColumn.FILE_TIMESTAMP.ordinal()),
                                cursor.getInt(FileColumn.FILE_TYPE.ordinal()),
                                cursor.getString(FileColumn.FILE_ALTERNATE_ID.ordinal()),
                                cursor.getString(FileColumn.FILE_PATH.ordinal()))
                        );
                    }
                }
            }
        } catch (SQLException ex) {
            AppLogger.error("Reading latest photos and videos failed!", ex);
        } finally {
            CursorUtils.close(cursor);
        }

        return itemList;
    }

    // Timestamps below this bound are treated as seconds and converted to milliseconds
    public static void scaleTimestampsToMillis(SQLiteDatabase db) {
        // A seconds value such as 1,500,000,000 becomes 1,500,000,000,000 and, now above the
        // bound, is left alone if this runs again. Values already in milliseconds are untouched,
        // while a value that stays below the bound after scaling, such as 0, is eligible again on
        // each run.
        StringBuffer query = new StringBuffer();

        query.append("UPDATE ").append("BackupListTable").append(" SET ")
                .append(FileColumn.FILE_TIMESTAMP.toString()).append(" = ")
                .append("(").append(FileColumn.FILE_TIMESTAMP.toString())
                .append(" * 1000) WHERE ").append(FileColumn.FILE_TIMESTAMP.toString())
                .append(" < 100000000000");

        db.execSQL(query.toString());
    }
}
