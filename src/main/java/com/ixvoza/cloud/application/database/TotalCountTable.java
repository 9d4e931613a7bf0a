/*
 * Caches one count per pair of MIME type and playlist flag in the SQLite table TotalCountTable.
 * insertOrUpdate writes or overwrites the count for a pair, and getTotalCount reads it back, with
 * 0 for a missing pair. monthKey builds text keys of the form MONTH_<year>_<two-digit month>.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

public class TotalCountTable {

    public final static String[] columns = {
            TotalCountColumn.ID.toString(),
            TotalCountColumn.MIME_TYPE.toString(),
            TotalCountColumn.IS_PLAYLISTS.toString(),
            TotalCountColumn.TOTAL_COUNT.toString()
    };

    public static void createTable(SQLiteDatabase db) {

        // UNIQUE(type, is_playlists) keeps one row per pair; the playlist flag is stored as 1 or
        // 0.
        String createQuery = "CREATE TABLE TotalCountTable ("
            + TotalCountColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + TotalCountColumn.MIME_TYPE + " TEXT NOT NULL,"
            + TotalCountColumn.IS_PLAYLISTS + " INTEGER NOT NULL, "
            + TotalCountColumn.TOTAL_COUNT + " INTEGER NOT NULL, "
            + "UNIQUE("+ TotalCountColumn.MIME_TYPE + ", " + TotalCountColumn.IS_PLAYLISTS +")"
            + ");";

        db.execSQL(createQuery);
    }

    public static void dropTable(SQLiteDatabase db) {
        final String dropQuery = "DROP TABLE IF EXISTS TotalCountTable;";
        db.execSQL(dropQuery);
    }

    public static long insertOrUpdate(SQLiteDatabase db, String mimeType, boolean isPlaylist, long count) {

        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(TotalCountColumn.MIME_TYPE.toString(),  mimeType);
            if (isPlaylist) {
                values.put(TotalCountColumn.IS_PLAYLISTS.toString(), 1);
            }
            else {
                values.put(TotalCountColumn.IS_PLAYLISTS.toString(), 0);
            }
            values.put(TotalCountColumn.TOTAL_COUNT.toString(), count);
            // CONFLICT_REPLACE deletes any existing row for the pair and inserts a new one, so a
            // new row id is returned each time; -1 means the insert failed and was logged.
            result = db.insertWithOnConflict("TotalCountTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception ex) {
            AppLogger.error("insertOrUpdate request type " + mimeType + " failed, reason: ", ex);
        }

        return result;
    }

    /**
     * Returns 0 when no row matches. Unlike insertOrUpdate, errors here reach the caller, and
     * String.valueOf turns a null mimeType into the text "null".
     */
    public static long getTotalCount(SQLiteDatabase db, boolean isPlaylist, String mimeType) {

        Cursor cursor = null;
        long totalCount = 0;

        try {
            StringBuffer whereClause = new StringBuffer(TotalCountColumn.MIME_TYPE.toString());
            whereClause.append(" = ?");
            whereClause.append(" AND ");
            whereClause.append(TotalCountColumn.IS_PLAYLISTS.toString()).append(" = ");
            if (isPlaylist) {
                whereClause.append("1");
            }
            else {
                whereClause.append("0");
            }

            cursor = db.query("TotalCountTable", columns, whereClause.toString(), new String[] {String.valueOf(mimeType)}, null, null, null);

            if (cursor.moveToFirst()) {
                // TOTAL_COUNT's ordinal, 3, matches its position in columns, which is the
                // projection passed to the query.
                totalCount = cursor.getLong(TotalCountColumn.TOTAL_COUNT.ordinal());
            }

        }
        finally {
            CursorUtils.close(cursor);
        }

        return totalCount;
    }

    /**
     * Only the month is padded, to two digits when below 10: month 3 gives "_03" and month 11
     * gives "_11". The year is appended as it is.
     */
    public static String monthKey(int year, int month) {

        StringBuilder sb = new StringBuilder();
        sb.append("MONTH_");
        sb.append(year);
        sb.append("_");
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);

        return sb.toString();
    }
}
