/*
 * Tracks the blocks a content upload is split into, one row per (upload id, offset, length) range,
 * in the SQLite table BlockUploadTable. A block is inserted without a content token, which marks
 * it outstanding. updateContentToken records the token and a timestamp for it. expireContentTokens
 * clears tokens stamped at or before a cutoff, so those blocks count as outstanding again. Counts,
 * cursors and the total length of blocks that hold a token are read back through that same token
 * column, and methods that return a cursor leave closing it to the caller.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

public class BlockUploadTable {

    /**
     * Table-qualified names in BlockUploadColumn order; getBlocksByContentId and getBlockById
     * project with them.
     */
    public static final String[] columns = {
                                          "BlockUploadTable." + BlockUploadColumn.ID.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.CONTENT_UPLOAD_ID.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.OFFSET.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.LENGTH.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.CHECKSUM.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.CONTENT_TOKEN.toString(),
                                          "BlockUploadTable." + BlockUploadColumn.TIMESTAMP.toString()
                                          };

    public static void createTable(SQLiteDatabase db) {

        // The UNIQUE range constraint is what makes insertBlock's CONFLICT_REPLACE overwrite an
        // existing block instead of adding a duplicate.
        final String createQuery = "CREATE TABLE BlockUploadTable ("
                + BlockUploadColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + BlockUploadColumn.CONTENT_UPLOAD_ID + " INTEGER NOT NULL, "
                + BlockUploadColumn.OFFSET + " INTEGER NOT NULL, "
                + BlockUploadColumn.LENGTH + " INTEGER NOT NULL, "
                + BlockUploadColumn.CHECKSUM + " TEXT, "
                + BlockUploadColumn.CONTENT_TOKEN + " TEXT, "
                + BlockUploadColumn.TIMESTAMP + " INTEGER, "
                + "UNIQUE(" + BlockUploadColumn.CONTENT_UPLOAD_ID + ", " + BlockUploadColumn.OFFSET + ", " + BlockUploadColumn.LENGTH + ")"
                + ");";

        db.execSQL(createQuery);
    }

    public static void dropTable(SQLiteDatabase db) {

        final String dropQuery = "DROP TABLE IF EXISTS BlockUploadTable;";
        db.execSQL(dropQuery);
    }

    /**
     * Drops every block row, then rebuilds the empty table with the current schema.
     */
    public static void recreateTable(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    /**
     * Re-inserting an existing range replaces its row: SQLite deletes the old row, so the block
     * gets a new row id and its token and timestamp return to NULL, making it outstanding again.
     * Checksum starts as an empty string; returns the row id, or -1 on a logged failure.
     */
    public static long insertBlock(SQLiteDatabase db, long contentUploadId, long offset, int length) {

        ContentValues values = new ContentValues();
        values.put(BlockUploadColumn.OFFSET.toString(), offset);
        values.put(BlockUploadColumn.LENGTH.toString(), length);
        values.put(BlockUploadColumn.CHECKSUM.toString(), "");
        values.put(BlockUploadColumn.CONTENT_UPLOAD_ID.toString(), contentUploadId);
        long rowId = -1;
        try {
            rowId = db.insertWithOnConflict("BlockUploadTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            AppLogger.verbose("Inserted block with parentContentId " + contentUploadId + " and offset " + offset + ", length " + length + " into row " + rowId);
        }
        catch (Exception ex) {
            AppLogger.error("Inserting block for upload failed, reason: ", ex);
        }

        return rowId;
    }

    /**
     * id is the primary key, so at most one row changes; returns true only when it did.
     */
    public static boolean updateContentToken(SQLiteDatabase db, long id, String contentToken, long timestamp) {

        boolean updated = false;

        String sql = String.valueOf(BlockUploadColumn.ID) + " =?";

        ContentValues values = new ContentValues();
        values.put(BlockUploadColumn.CONTENT_TOKEN.toString(), contentToken);
        values.put(BlockUploadColumn.TIMESTAMP.toString(), timestamp);
        int result = db.update("BlockUploadTable", values, sql, new String[] {String.valueOf(id)});
        if (result > 0) {
            updated = true;
            AppLogger.verbose("Updated content block with id " + id);
        }
        else {
            AppLogger.verbose("Updating content block with id " + id + " failed");
        }
        return updated;
    }

    public static void expireContentTokens(SQLiteDatabase db, long maxTimeStamp) {

        // Rows with a NULL timestamp never match, since a comparison with NULL is not true. With
        // cutoff 1000, blocks stamped 900 and 1000 lose their token and timestamp, but a block
        // stamped 1001 keeps them.
        String sql = String.valueOf(BlockUploadColumn.TIMESTAMP) + " <= " + maxTimeStamp;

        ContentValues values = new ContentValues();
        values.putNull(BlockUploadColumn.CONTENT_TOKEN.toString());
        values.putNull(BlockUploadColumn.TIMESTAMP.toString());
        int result = db.update("BlockUploadTable", values, sql, null);
        AppLogger.error("Deleted " + result + " expired content tokens", null);
    }

    /**
     * Counts this upload's blocks that still lack a token; returns 0 when there are none or the
     * query fails. contentId is written into the SQL as a number.
     */
    public static long countOutstandingBlocks(SQLiteDatabase db, long contentId) {
        long count = 0;

        Cursor cursor = null;
        try {
            String fk = String.valueOf(BlockUploadColumn.CONTENT_UPLOAD_ID);
            String ck = String.valueOf(BlockUploadColumn.CONTENT_TOKEN);
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(*) FROM BlockUploadTable WHERE ");
            query.append(fk + " = " + contentId + " AND " + ck + " IS NULL");
            cursor = db.rawQuery(query.toString(), null);
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
        }
        catch (Exception ex) {
            AppLogger.error("Querying count of all outstanding blocks failed, reason: ", ex);
        }
        finally {
            CursorUtils.close(cursor);
        }
        return count;
    }

    /**
     * Same filter as countOutstandingBlocks but returns every column, unordered; SQL errors are
     * not caught here.
     */
    public static Cursor getOutstandingBlocks(SQLiteDatabase db, long contentId) {
        String whereClause = BlockUploadColumn.CONTENT_UPLOAD_ID + " = " + contentId + " AND " + BlockUploadColumn.CONTENT_TOKEN + " IS NULL";
        return db.query("BlockUploadTable", null, whereClause, null, null, null, null);
    }

    /**
     * Returns this upload's blocks in ascending offset order, or null if the query throws.
     */
    public static Cursor getBlocksByContentId(SQLiteDatabase db, long contentId) {

        Cursor cursor = null;
        try {
            String field = String.valueOf(BlockUploadColumn.CONTENT_UPLOAD_ID);
            cursor = db.query("BlockUploadTable", columns, field + " = " + contentId, null, null, null, BlockUploadColumn.OFFSET.toString());
        }catch (Exception ex) {
            AppLogger.error("Querying all blocks failed, reason: ", ex);
        }

        return cursor;
    }

    /**
     * Returns true only when at least one block row was removed; false when there were none or the
     * delete failed.
     */
    public static boolean deleteByContentId(SQLiteDatabase db, long contentId) {

        try {
            int result = db.delete("BlockUploadTable", BlockUploadColumn.CONTENT_UPLOAD_ID + " = " + contentId, null);

            return  result > 0;
        }catch (Exception ex) {
            AppLogger.error("Delete all block uploads by content id failed, reason: ", ex);
        }

        return false;
    }

    public static void deleteAll(SQLiteDatabase db) {

        try {
            db.delete("BlockUploadTable", null, null);
        }catch (Exception ex) {
            AppLogger.error("Delete all block uploads by content id failed, reason: ", ex);
        }
    }

    /**
     * Returns a cursor with at most one row, since id is the primary key, or null on failure.
     */
    public static Cursor getBlockById(SQLiteDatabase db, long id) {

        Cursor cursor = null;
        try {
            String field = String.valueOf(BlockUploadColumn.ID);
            cursor = db.query("BlockUploadTable", columns, field + " = " + id, null, null, null, null);
        }catch (Exception ex) {
            AppLogger.error("Querying all blocks failed, reason: ", ex);
        }

        return cursor;
    }

    /**
     * Sums the lengths of all blocks that hold a token, across every upload: tokened blocks of
     * lengths 4096 and 1024 give 5120. Returns 0 on failure.
     */
    public static long getCurrentUploadSize(SQLiteDatabase db) {
        long uploadSize = 0;
        Cursor cursor = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT SUM(").append(BlockUploadColumn.LENGTH).append(") FROM ").append("BlockUploadTable")
                    .append(" WHERE " ).append(BlockUploadColumn.CONTENT_TOKEN).append(" NOT NULL");

            cursor = db.rawQuery(query.toString(),null);
            if (cursor != null && cursor.moveToFirst()) {
                uploadSize = cursor.getLong(0);
            }
            AppLogger.debug("BlockUploadTable: getting blocks from current upload with size: " + uploadSize);
        }catch (Exception ex) {
            AppLogger.error("Querying all blocks failed, reason: ", ex);
        }finally {
            CursorUtils.close(cursor);
        }
        return uploadSize;
    }
}
