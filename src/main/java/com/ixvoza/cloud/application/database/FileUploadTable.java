/*
 * Keeps one SQLite row per file queued for upload and moves each row through upload states stored
 * as integers. bulkInsert adds new rows in the checksum-pending state. It first drops paths that
 * are missing on disk, which are also removed from the backup list, and skips files that already
 * have a row. The update methods then record the checksum, content token, job id, offset and
 * status, each locating its row by id. Query methods read rows by status or id, count them and
 * total their sizes per status, and updateStatusesOnResume rewinds in-flight states in one
 * statement. Each method works on the database the caller passes in, and deleting upload rows here
 * also deletes rows in BlockUploadTable.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.model.UploadSummary;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.FileHasher;
import com.ixvoza.cloud.utils.FileListHolder;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persists one row per file queued for upload, along with its place in the upload state machine.
 * UPLOAD_STATUS and IS_MANUAL hold enum ordinals, so reordering FileUploadState or UploadMode changes
 * the meaning of rows already stored.
 */
public class FileUploadTable {

    /**
     * Table name used in every statement and to qualify each column in PROJECTION.
     */
    private static final String TABLE_NAME = "FileUploadTable";

    /**
     * Eleven table-qualified columns shared by getFileUploadsByStatuses and getFileUploadCursor,
     * so the cursors they produce, including those handed to UploadEntry, carry the same column
     * set.
     */
    public static final String[] PROJECTION = {
        TABLE_NAME + "." + UploadFileColumn.ID,
        TABLE_NAME + "." + UploadFileColumn.FILE_NAME,
        TABLE_NAME + "." + UploadFileColumn.FILE_DIR_PATH,
        TABLE_NAME + "." + UploadFileColumn.SIZE,
        TABLE_NAME + "." + UploadFileColumn.OFFSET,
        TABLE_NAME + "." + UploadFileColumn.CHECKSUM,
        TABLE_NAME + "." + UploadFileColumn.JOB_ID,
        TABLE_NAME + "." + UploadFileColumn.RETRY_WEIGHT,
        TABLE_NAME + "." + UploadFileColumn.UPLOAD_STATUS,
        TABLE_NAME + "." + UploadFileColumn.IS_MANUAL,
        TABLE_NAME + "." + UploadFileColumn.CONTENT_TOKEN };

    /**
     * The UNIQUE key on directory, name and checksum lets the same path appear again with a
     * different checksum. SQLite treats NULLs as distinct in a UNIQUE constraint, so rows still
     * waiting for a checksum are not deduplicated by it. bulkInsert therefore calls
     * isAlreadyInserted before inserting.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + UploadFileColumn.ID           + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + UploadFileColumn.FILE_NAME    + " TEXT NOT NULL, "
                + UploadFileColumn.FILE_DIR_PATH+ " TEXT, "
                + UploadFileColumn.SIZE         + " INTEGER NOT NULL, "
                + UploadFileColumn.OFFSET       + " INTEGER NOT NULL, "
                + UploadFileColumn.CHECKSUM     + " TEXT, "
                + UploadFileColumn.JOB_ID       + " TEXT, "
                + UploadFileColumn.RETRY_WEIGHT + " INTEGER NOT NULL, "
                + UploadFileColumn.UPLOAD_STATUS+ " INTEGER NOT NULL, "
                + UploadFileColumn.IS_MANUAL + " INTEGER NOT NULL, "
                + UploadFileColumn.CONTENT_TOKEN + " TEXT, "
                + "UNIQUE("
                    + UploadFileColumn.FILE_DIR_PATH + ", "
                    + UploadFileColumn.FILE_NAME + ", "
                    + UploadFileColumn.CHECKSUM
                + "));");
    }

    /**
     * IF EXISTS keeps this from failing when the table is absent; every row, with its offsets and
     * job ids, is lost.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    }

    /**
     * Wraps the single state in a one-element array; limit goes to the LIMIT clause as text, and
     * null means no limit.
     */
    public static List getFileUploadsByStatus(SQLiteDatabase db, FileUploadState requestedState,
            String limit) {

        return getFileUploadsByStatuses(db, new FileUploadState[] { requestedState }, limit);
    }

    /**
     * Returns the rows whose status equals any of the given states, ordered by ascending SIZE so
     * smaller files come first. A null or empty array adds no WHERE clause, so every row matches.
     * The result is null, not an empty list, when the query throws SQLException or yields a null
     * cursor, so callers must handle both.
     */
    public static List getFileUploadsByStatuses(SQLiteDatabase db, FileUploadState[] requestedStates,
            String limit) {

        Cursor c = null;
        List uploadList = null;

        try {
            // Build where clause
            String whereClause = null;
            String[] whereArgs = null;
            if (requestedStates != null) {
                int numberOfStates = requestedStates.length;

                if (numberOfStates > 0) {
                    StringBuffer clause = new StringBuffer();

                    String conjunction = " OR ";
                    whereArgs = new String[numberOfStates];

                    // Prepare multiple OR clauses only if an array of states is given
                    for (int i = 0; i < numberOfStates; i++) {

                        // Each state adds one "status=? OR " term and one argument. For two states
                        // the clause becomes "status=? OR status=? OR ", and the trailing OR is
                        // cut below, giving two terms bound to the two ordinals in array order.
                        clause.append(UploadFileColumn.UPLOAD_STATUS.toString()).append("=?").append(conjunction);
                        // Arguments are strings, but the INTEGER affinity of the status column
                        // makes SQLite compare the text ordinal as a number, so it matches the
                        // stored integer.
                        whereArgs[i] = String.valueOf(requestedStates[i].ordinal());
                    }

                    // Remove last unnecessary OR to make a valid condition
                    clause.setLength(clause.length() - conjunction.length());
                    whereClause = clause.toString();
                }
            }

            // Execute
            c = db.query(TABLE_NAME, PROJECTION, whereClause, whereArgs, null, null, UploadFileColumn.SIZE.toString(), limit);
            // Returning here leaves uploadList null; the finally block still runs and closes
            // nothing.
            if (c == null) {
                return uploadList;
            }

            uploadList = new ArrayList();
            // Each row becomes one UploadEntry built from the cursor while it is positioned on
            // that row, keeping the size order of the query.
            while (!c.isClosed() && c.moveToNext()) {
                uploadList.add(new UploadEntry(c));
            }
        }
        catch (SQLException e) {
            AppLogger.error("FileUploadTable.getFileUploadsByStatus() failed", e);
        }
        finally {
            // Runs on every exit path, including the early return and a caught SQLException.
            CursorUtils.close(c);
        }

        return uploadList;
    }

    /**
     * Discards every existing upload row, recreates the empty table, then requeues the paths
     * BackupListDao reports as pending. Checksums, offsets and job ids from before the upgrade are
     * lost, and each file starts again at checksum calculation.
     */
    public static void upgradeTableToVersion43(SQLiteDatabase db){
        dropTable(db);
        createTable(db);
        // Read only after createTable because bulkInsert writes into the new table.
        List pendingPaths = BackupListDao.getPendingUploadsFilePaths(db);

        AppLogger.debug("FileUploadtable.upgradeTableToVersion43(), paths: " + pendingPaths);
        if (pendingPaths == null || pendingPaths.isEmpty()) {
            return;
        }

        // Every requeued path is stored as a manual upload.
        bulkInsert(db, pendingPaths, true);
    }

    /**
     * Works in two passes. The first pass, outside any transaction, checks each path on disk and
     * against the table. It collects name, parent directory and length for new files and deletes
     * missing ones from the backup list. The second pass inserts all collected rows in one
     * transaction. Returns false when an SQLException escapes, and then no row from the second
     * pass is kept, though backup-list deletions from the first pass stay. Returns true when
     * nothing needed inserting, for example for an empty list. Each element must be a String, or
     * the cast throws.
     */
    public static boolean bulkInsert(SQLiteDatabase db, List filePaths, boolean isManual) {
        long startTime = System.currentTimeMillis();

        try {

            // This column order fixes the bind indexes 1 to 9 below; ID and CONTENT_TOKEN are
            // omitted, so they get an autoincremented value and NULL.
            final StringBuffer insertSql = new StringBuffer();
            insertSql.append("INSERT INTO ").append(TABLE_NAME).append(" (");
            insertSql.append(UploadFileColumn.FILE_NAME.toString()).append(",");
            insertSql.append(UploadFileColumn.FILE_DIR_PATH.toString()).append(",");
            insertSql.append(UploadFileColumn.CHECKSUM.toString()).append(",");
            insertSql.append(UploadFileColumn.IS_MANUAL.toString()).append(",");
            insertSql.append(UploadFileColumn.JOB_ID.toString()).append(",");
            insertSql.append(UploadFileColumn.OFFSET.toString()).append(",");
            insertSql.append(UploadFileColumn.RETRY_WEIGHT.toString()).append(",");
            insertSql.append(UploadFileColumn.SIZE.toString()).append(",");
            insertSql.append(UploadFileColumn.UPLOAD_STATUS.toString());
            insertSql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");

            // Compiled once and rebound for every row in the loop.
            final SQLiteStatement insertStatement = db.compileStatement(insertSql.toString());

            File file;
            // Set just before the transaction begins, so the log in the finally block times only
            // the insert pass.
            long timeBeforeCheckList = 0;
            // The holder's three lists grow together, so index i in firstList, secondList and
            // thirdList describes the same file.
            final FileListHolder holder = new FileListHolder();

            for (Object objPath: filePaths) {
                String path = (String)objPath;
                file = new File(path);

                // A missing file is not queued; its path is removed from the backup list instead,
                // and the number of rows removed is logged.
                if (file.exists()) {
                    // This check may hash the whole file, so the first pass can read every file's
                    // contents.
                    if (!isAlreadyInserted(db, file)) {
                        holder.firstList.add(file.getName());
                        holder.secondList.add(file.getParent());
                        // Length is taken now and stored as SIZE; later changes to the file are
                        // not reflected.
                        holder.thirdList.add(Long.valueOf(file.length()));
                    } else {
                        AppLogger.debug("FileUploadTable: File: " + path + " already added to the FileUploadTable, not adding it again.");
                    }
                } else {
                    long affectedRows = BackupListDao.deleteByPath(db, path);
                    AppLogger.debug("File: " + path + " does not exist! Removed " + affectedRows + " file(s) from BackupListTable.");
                }
            }

            try {
                timeBeforeCheckList = System.currentTimeMillis();
                // One transaction groups every insert so they commit together or not at all.
                db.beginTransaction();
                for (int i = 0; i < holder.firstList.size(); i++) {
                    insertStatement.bindString(1, (String)holder.firstList.get(i));
                    insertStatement.bindString(2, (String)holder.secondList.get(i));
                    // CHECKSUM starts NULL; updateChecksum fills it in later and advances the
                    // status.
                    insertStatement.bindNull(3);
                    // IS_MANUAL stores the UploadMode ordinal, which countFileUploads,
                    // getUploadProgress and countPendingAutoUploads compare against.
                    insertStatement.bindLong(4, isManual ? UploadMode.MANUAL.ordinal() : UploadMode.AUTO.ordinal());
                    insertStatement.bindNull(5);
                    // A new upload starts at offset 0 with retry weight 0.
                    insertStatement.bindLong(6, 0);
                    insertStatement.bindLong(7, 0);
                    insertStatement.bindLong(8, (((Long)holder.thirdList.get(i)).longValue()));
                    // Every new row enters the state machine at CHECKSUM_CALCULATION_PENDING.
                    insertStatement.bindLong(9, FileUploadState.CHECKSUM_CALCULATION_PENDING.ordinal());

                    // executeInsert returns the new row id, or -1 on failure. Throwing here skips
                    // setTransactionSuccessful, so endTransaction rolls back every row inserted so
                    // far, and the outer catch returns false.
                    if (insertStatement.executeInsert() < 1) {
                        throw new SQLException("Insert statement failed");
                    }
                }
                db.setTransactionSuccessful();

            } finally {
                // Always ends the transaction; it commits only if it was marked successful above.
                db.endTransaction();
                AppLogger.debug("Bulk insert since begin transaction took, ms: " + (System.currentTimeMillis() - timeBeforeCheckList));
            }

        } catch (SQLException e) {
            AppLogger.error("Bulk insert failed", e);
            return false;
        }

        // The count logged is the number of paths given, including files skipped or missing, not
        // the number inserted.
        AppLogger.debug("Bulk insert of " + filePaths.size() + " files took, ms: " + (System.currentTimeMillis() - startTime));

        return true;
    }

    /**
     * True when a row with the same name and parent directory exists and either has no checksum or
     * has a checksum equal to the file's current SHA-256. Only the first matching row is examined.
     * An SQL or hashing error yields false, so the file is treated as new. Example: a stored
     * checksum X with the file now hashing to Y gives false, and bulkInsert adds a second row for
     * the path with a NULL checksum.
     */
    private static boolean isAlreadyInserted(SQLiteDatabase db, File file) {
        boolean inserted = false;

        Cursor c = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append(UploadFileColumn.FILE_NAME).append(" = ?").append(" AND ").append(UploadFileColumn.FILE_DIR_PATH).append(" = ?");
            c = db.query(TABLE_NAME,
                                new String[] { UploadFileColumn.CHECKSUM.toString() },
                                where.toString(),
                                new String[] { file.getName(), file.getParent() },
                            null, null, null);
            // No matching row leaves inserted false.
            if(c != null && c.moveToFirst()) {

                String dbChecksum = c.getString(c.getColumnIndex(UploadFileColumn.CHECKSUM.toString()));

                AppLogger.debug("FileUploadTable: File found with the same path. Checking if is the same file.");

                if (dbChecksum != null) {
                    try {
                        // Hashes the entire file on disk; this runs once for every already-listed
                        // path that has a checksum.
                        String currentChecksum = FileHasher.computeSha256(file);
                        inserted = dbChecksum.equals(currentChecksum);

                        AppLogger.debug("FileUploadTable: " + (inserted ? "The file is the same." : "Not the same file."));

                    } catch (NoSuchAlgorithmException | IOException | InterruptedException e) {
                        AppLogger.error("FileUploadTable: check if already inserted failed.", e);
                    }

                } else {
                    // A row without a checksum is considered to be the same file.
                    inserted = true;
                    AppLogger.debug("FileUploadTable: File added on table does not have a checksum. Considering to be the same file.");
                }

            }
        } catch (SQLException e) {
            AppLogger.debug("checkIfAlreadyInserted() :: SQLException trying to insert the files in FileUploadTable");
        } finally{
            CursorUtils.close(c);
        }

        return inserted;
    }

    /**
     * Stores the checksum and advances the status to CONTENT_QUERY_REQUIRED in one update, so a
     * row never holds a checksum in the pending state. Returns the number of rows changed: 0 for
     * an unknown id, otherwise 1, since ID is the primary key. SQLException is not caught here,
     * and that includes a UNIQUE violation when another row has the same directory, name and
     * checksum.
     */
    public static long updateChecksum(SQLiteDatabase db, long fileId, String checksum) {
        ContentValues values = new ContentValues();
        values.put(UploadFileColumn.CHECKSUM.toString(), checksum);
        values.put(UploadFileColumn.UPLOAD_STATUS.toString(), FileUploadState.CONTENT_QUERY_REQUIRED.ordinal());

        String[] bindArgs = new String[] { String.valueOf(fileId) };

        long numberOfRows = db.update(TABLE_NAME, values, UploadFileColumn.ID.toString() + "=?", bindArgs);
        AppLogger.verbose("Inserted checksum " + checksum + ", fileId " + fileId);

        return numberOfRows;
    }

    /**
     * Stores the content token and advances the status to CONTENT_METADATA_CHECK_REQUIRED. Returns
     * the rows changed, 0 or 1. The argument order puts the token before the id, unlike
     * updateChecksum.
     */
    public static long updateContentToken(SQLiteDatabase db, String contentToken, long fileId) {
        ContentValues values = new ContentValues();
        values.put(UploadFileColumn.CONTENT_TOKEN.toString(), contentToken );
        values.put(UploadFileColumn.UPLOAD_STATUS.toString(), FileUploadState.CONTENT_METADATA_CHECK_REQUIRED.ordinal());

        String[] bindArgs = new String[] {  String.valueOf(fileId) };

        long changed = db.update(TABLE_NAME, values, UploadFileColumn.ID.toString() + "=?", bindArgs );
        AppLogger.verbose("Inserted " + contentToken + " into row " + changed + " _id" + fileId);

        return changed;
    }


    /**
     * Changes only JOB_ID and leaves the status unchanged. The id is a long concatenated straight
     * into the WHERE clause. Returns true only when a row changed; an unknown id and a caught
     * SQLException both give false.
     */
    public static boolean updateJobId(SQLiteDatabase db, long fileId, String jobId) {
        StringBuilder where = new StringBuilder();
        where.append(UploadFileColumn.ID).append(" = ").append(fileId);

        ContentValues values = new ContentValues();
        values.put(UploadFileColumn.JOB_ID.toString(), jobId);

        try {
            int updated = db.update(TABLE_NAME, values, where.toString(), null);
            if (updated > 0) {
                AppLogger.verbose("Updated job for file id  " + fileId);
                return true;
            }
            AppLogger.verbose("Updating job for file id  " + fileId
                             + " failed");
        } catch (SQLException sqle) {
            AppLogger.error("Updating job for file id  " + fileId
                           + " failed, reason: ", sqle);
        }
        return false;
    }

    /**
     * Records the offset within the file for this row. The status and other columns stay
     * untouched, and the return value follows the same pattern as updateJobId.
     */
    public static boolean updateOffset(SQLiteDatabase db, long fileId, long offset) {
        StringBuilder where = new StringBuilder();
        where.append(UploadFileColumn.ID).append(" = ").append(fileId);

        ContentValues values = new ContentValues();
        values.put(UploadFileColumn.OFFSET.toString(), offset);

        try {
            int updated = db.update(TABLE_NAME, values, where.toString(), null);
            if (updated > 0) {
                AppLogger.verbose("FileUploadTable: Updated offset for file id  "
                                  + fileId + " with the value " + offset);
                return true;
            }
            AppLogger.verbose("Updating offset for file id  " + fileId
                           + " failed");
        } catch (SQLException sqle) {
            AppLogger.error("Updating offset for file id  " + fileId
                           + " failed, reason: ", sqle);
        }
        return false;
    }

    /**
     * Overwrites the status without checking the current one, so any transition is allowed.
     */
    public static boolean setUploadStatus(SQLiteDatabase db, long fileId, FileUploadState newState) {
        StringBuilder where = new StringBuilder();
        where.append(UploadFileColumn.ID).append(" =?");

        ContentValues values = new ContentValues();
        // The ordinal is put as a string, but the column's INTEGER affinity stores it as an
        // integer, so status comparisons and GROUP BY elsewhere still match.
        values.put(UploadFileColumn.UPLOAD_STATUS.toString(), String.valueOf(newState.ordinal()));

        try {
            String[] args = new String[] { String.valueOf(fileId) };
            int updated = db.update(TABLE_NAME, values, where.toString(), args);
            if (updated > 0) {
                AppLogger.verbose("Set upload for file id  " + fileId + " to " + newState.toString());
                return true;
            }
            AppLogger.verbose("Setting upload to " + newState.toString() +
                    " for file id  " + fileId + " failed");
        } catch (SQLException sqle) {
            AppLogger.error("Setting upload to " + newState.toString() +
                    " for file id  " + fileId + " failed, reason: ", sqle);
        }
        return false;
    }

    /**
     * This is a single UPDATE with no WHERE clause, so every row is rewritten. Because the CASE
     * has no ELSE, a status without a WHEN would become NULL and break the NOT NULL constraint,
     * failing the whole statement. Any new FileUploadState value needs its own WHEN. excluded must be
     * non-null and hold Long ids.
     */
    public static void updateStatusesOnResume(SQLiteDatabase db, List excluded) {
        AppLogger.debug("FileUploadTable: Changing file status on resuming upload. ");

        StringBuffer update = new StringBuffer("UPDATE ");
        update.append(TABLE_NAME).append(" SET ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = CASE ");

        // If upload was in [x] and not completed, move step back to resume previous step:

        // METADATA CHECK REQUIRED --> QUERY REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // Both metadata-check states and CONTENT_QUERY_SENT fall back to CONTENT_QUERY_REQUIRED,
        // so the content query is repeated.
        update.append(FileUploadState.CONTENT_METADATA_CHECK_REQUIRED.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_QUERY_REQUIRED.ordinal());

        // METADATA CHECK SENT --> QUERY REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.CONTENT_METADATA_CHECK_SENT.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_QUERY_REQUIRED.ordinal());

        // QUERY SENT --> QUERY REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.CONTENT_QUERY_SENT.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_QUERY_REQUIRED.ordinal());

        // FINALIZING CONTENT --> UPLOAD_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // Non-excluded FINALIZING_CONTENT rows go back to CONTENT_UPLOAD_REQUIRED. Excluded ids
        // fail this WHEN and reach the next one, which keeps FINALIZING_CONTENT, because CASE
        // takes the first match. Example: with excluded [7, 9], the term reads "status = f AND ID
        // NOT IN (7, 9) THEN u", so row 7 keeps its state and row 8 is reset. With an empty list,
        // no AND is added and every such row is reset.
        update.append(FileUploadState.FINALIZING_CONTENT.ordinal());
        if (!excluded.isEmpty()) {
            StringBuffer list = new StringBuffer();
            // Ids are written into the SQL as decimal numbers separated by ", "; no bind arguments
            // are used.
            for (Iterator iter = excluded.iterator(); iter.hasNext();) {
                Long fileId = (Long)iter.next();
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(fileId);
            }
            update.append(" AND ").append(UploadFileColumn.ID).append(" NOT IN (").append(list).append(")");
        }
        update.append(" THEN ").append(FileUploadState.CONTENT_UPLOAD_REQUIRED.ordinal());

        // FINALIZING CONTENT --> FINALIZING CONTENT
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // Reached only by rows whose ids are in excluded.
        update.append(FileUploadState.FINALIZING_CONTENT.ordinal()).append(" THEN ");
        update.append(FileUploadState.FINALIZING_CONTENT.ordinal());

        // UPLOAD_IN_PROGRESS --> UPLOAD_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // Same exclusion rule as FINALIZING_CONTENT, with the id list rebuilt from the same
        // excluded values.
        update.append(FileUploadState.UPLOAD_IN_PROGRESS.ordinal());
        if (!excluded.isEmpty()) {
            StringBuffer list = new StringBuffer();
            for (Iterator iter = excluded.iterator(); iter.hasNext();) {
                Long fileId = (Long)iter.next();
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(fileId);
            }
            update.append(" AND ").append(UploadFileColumn.ID).append(" NOT IN (").append(list).append(")");
        }
        update.append(" THEN ").append(FileUploadState.CONTENT_UPLOAD_REQUIRED.ordinal());

        // UPLOAD_IN_PROGRESS --> UPLOAD_IN_PROGRESS
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.UPLOAD_IN_PROGRESS.ordinal()).append(" THEN ");
        update.append(FileUploadState.UPLOAD_IN_PROGRESS.ordinal());

        // FINALIZING_METADATA --> UPLOAD_METADATA_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // FINALIZING_METADATA rows go back to CONTENT_METADATA_UPLOAD_REQUIRED with no exclusion.
        update.append(FileUploadState.FINALIZING_METADATA.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED.ordinal());

        // CHECKSUM_CALCULATION_PENDING --> CHECKSUM_CALCULATION_PENDING
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        // From here to END each state maps to itself, so rows in these states are rewritten
        // unchanged.
        update.append(FileUploadState.CHECKSUM_CALCULATION_PENDING.ordinal()).append(" THEN ");
        update.append(FileUploadState.CHECKSUM_CALCULATION_PENDING.ordinal());

        // QUERY_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.CONTENT_QUERY_REQUIRED.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_QUERY_REQUIRED.ordinal());

        // UPLOAD_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.CONTENT_UPLOAD_REQUIRED.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_UPLOAD_REQUIRED.ordinal());

        // UPLOAD_METADATA_REQUIRED
        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED.ordinal()).append(" THEN ");
        update.append(FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED.ordinal());

        update.append(" WHEN ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(" = ");
        update.append(FileUploadState.DONE.ordinal()).append(" THEN ");
        update.append(FileUploadState.DONE.ordinal());
        update.append(" END ");

        // Compiled outside the try, so an SQLException while compiling reaches the caller instead
        // of being logged.
        SQLiteStatement updateStatemnt = db.compileStatement(update.toString());

        db.beginTransaction();
        try {
            // Runs inside a transaction. On a caught SQLException only the SQL is logged, the
            // transaction is left unmarked so no row changes, and the caller gets no signal.
            updateStatemnt.execute();
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            AppLogger.error(update.toString(), e);

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Generic count of all files matching #isManualOnly isManual is optional
     * and is not added to query if it is set to false
     */
    public static long countFileUploads(SQLiteDatabase db, boolean isManualOnly) {
        Cursor c = null;
        long fileCount = 0;

        try {
            // Build selection statement
            String selectionSqlQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
            // The MANUAL ordinal is written directly into the SQL because it is a constant
            // integer.
            if (isManualOnly) {
                selectionSqlQuery += " WHERE " + UploadFileColumn.IS_MANUAL.toString() +
                                    "=" + UploadMode.MANUAL.ordinal();
            }

            c = db.rawQuery(selectionSqlQuery, null);
            // Stays 0 when the query fails or yields no row.
            if (c != null && c.moveToFirst()) {
                fileCount = c.getLong(0);
            }

        } catch (SQLException sqle) {
            AppLogger.error("Querying count of all file uploads failed, reason: ", sqle);
        } finally {
            CursorUtils.close(c);
        }

        return fileCount;
    }

    /**
     * One query groups rows by status and returns count and total size per status. Every group
     * adds to the totals, and the DONE group also sets the done count and size. Progress is the
     * done size plus BlockUploadTable.getCurrentUploadSize. Example: groups DONE (3 rows, 300) and
     * UPLOAD_IN_PROGRESS (2 rows, 500) give countDone 3, sizeDone 300, countTotal 5, sizeTotal 800
     * and progress 300 plus the block size.
     */
    public static UploadSummary getUploadProgress (SQLiteDatabase db, boolean isManualOnly) {
        UploadSummary summary = new UploadSummary();

        Cursor c = null;
        StringBuffer selectionSqlQuery = null;
        long currentFileSize = 0;
        try {
            String[] selectionArgs = null;
            selectionSqlQuery = new StringBuffer();
            // Build selection statement
            selectionSqlQuery.append("SELECT ").append(UploadFileColumn.UPLOAD_STATUS.toString()).append(", COUNT(*)").append(", SUM(")
                             .append(UploadFileColumn.SIZE.toString()).append(") FROM ").append(TABLE_NAME);
            if (isManualOnly) {
                selectionSqlQuery.append(" WHERE ").append(UploadFileColumn.IS_MANUAL.toString()).append("=?");
                selectionArgs = new String[] { String.valueOf(UploadMode.MANUAL.ordinal()) };
            }
            selectionSqlQuery.append(" GROUP BY ").append(UploadFileColumn.UPLOAD_STATUS.toString());

            c = db.rawQuery(selectionSqlQuery.toString(), selectionArgs);
            if (c != null) {
                while (c.moveToNext()) {
                    // GROUP BY yields at most one DONE group, so these setters run at most once.
                    if (FileUploadState.DONE.ordinal() == c.getInt(0)) {
                        summary.setCountDone(c.getInt(1));
                        summary.setSizeDone(c.getLong(2));
                        currentFileSize = c.getLong(2);
                        AppLogger.debug("FileUploadTable: Adding done size  [" + currentFileSize + "] to progress.");
                    }

                    // Runs for every group, DONE included, so the totals cover all matching rows.
                    summary.setCountTotal(summary.getCountTotal() + c.getInt(1));
                    summary.setSizeTotal(summary.getSizeTotal() + c.getLong(2));
                }
            }
        } catch (SQLException sqle) {
            AppLogger.error("FileUploadTable: Failed to get progress summary failed, reason: ", sqle);

        } finally {
            CursorUtils.close(c);
        }

        try {
            // Runs even when the grouped query failed, in which case progress is just the block
            // size because currentFileSize stays 0.
            long blockSize = BlockUploadTable.getCurrentUploadSize(db);
            AppLogger.debug("FileUploadTable: Adding curren blocks size  [" + blockSize + "] to progress.");
            summary.setProgress(currentFileSize + blockSize);
            AppLogger.debug("FileUploadTable: Setting current progress to: " + summary.getProgress());

        } catch (SQLException sqle) {
            String msg = "FileUploadTable: Failed to get current uploaded blocks for query: " +
                    (selectionSqlQuery != null ? selectionSqlQuery.toString() : "");
            AppLogger.error(msg, sqle);

        } finally {
            CursorUtils.close(c);
        }

        return summary;
    }

    /** Queries a single file upload by its id. */
    public static Cursor getFileUploadCursor(SQLiteDatabase db, long fileId) {
        // Returns the open cursor, which the caller must close, or null after a caught
        // SQLException. ID is the primary key, so it holds at most one row.
        Cursor c = null;
        try {
            String where = String.valueOf(UploadFileColumn.ID) + " =?";
            String[] selectionArgs = new String[] { String.valueOf(fileId) };

            c = db.query(TABLE_NAME, PROJECTION, where, selectionArgs, null, null, UploadFileColumn.ID.toString());

        } catch (SQLException sqle) {
            AppLogger.error("Querying file upload with fileId " + fileId + " failed, reason: ", sqle);
        }

        return c;
    }

    public static boolean deleteFileUpload(SQLiteDatabase db, long fileId) {
        try {
            String where = UploadFileColumn.ID + " =?";
            String[] bindArgs = new String[] { String.valueOf(fileId) };

            // Blocks are deleted only after an upload row was actually removed, and they are
            // looked up by the same file id.
            int deleted = db.delete(TABLE_NAME, where, bindArgs);
            if (deleted > 0) {
                BlockUploadTable.deleteByContentId(db, fileId);
                AppLogger.verbose("Deleted file upload with file id  " + fileId);
                return true;
            }
            AppLogger.verbose("Deleted 0 files:" + fileId);
        } catch (SQLException sqle) {
            AppLogger.error("Deleting file upload with fileId " + fileId + " failed, reason: ", sqle);
        }
        return false;
    }

    public static boolean deleteAllFileUploads(SQLiteDatabase db) {
        try {
            // "1" is always true, so every row is deleted, and SQLiteDatabase.delete returns the
            // number of rows removed.
            String where = "1";
            int deleted = db.delete(TABLE_NAME, where, null);
            if (deleted > 0) {
                // With an empty upload table, BlockUploadTable is left untouched and false is
                // returned.
                BlockUploadTable.deleteAll(db);
                AppLogger.verbose("Deleted alls file uploads");
                return true;
            }

            AppLogger.verbose("FileUploadTable: No files deleted.");
        } catch (SQLException sqle) {
            AppLogger.error("Deleting all file uploads failed, reason: ", sqle);
        }
        return false;
    }

    /* Clears the job id of a file upload and sets its retry weight. */
    public static boolean resetFileUpload(SQLiteDatabase db, long fileId, int retryWeight) {
        try {
            String where = String.valueOf(UploadFileColumn.ID) + " =?";
            String[] selectionArgs = new String[] { String.valueOf(fileId) };

            ContentValues values = new ContentValues();
            // JOB_ID becomes NULL so a new job must be assigned; status and offset are kept, so
            // the upload resumes from its recorded state.
            values.putNull(UploadFileColumn.JOB_ID.toString());
            values.put(UploadFileColumn.RETRY_WEIGHT.toString(), retryWeight);

            int updated = db.update(TABLE_NAME, values, where, selectionArgs);
            if (updated > 0) {
                AppLogger.verbose("Reset file upload with file id  " + fileId);
                return true;
            }

            AppLogger.verbose("Reseting file upload with fileId " + fileId + " failed");
        } catch (SQLException sqle) {
            AppLogger.error("Reseting file upload with fileId " + fileId + " failed, reason: ", sqle);
        }
        return false;
    }

    /**
     * Moves backup-list rows in PENDING_UPLOAD to IGNORED when ignore is true, otherwise to
     * NOT_UPLOADED. It then deletes every upload row and, through deleteAllFileUploads, every
     * block. The result of that delete is not checked.
     */
    public static void cancelPendingUploads(SQLiteDatabase db, boolean ignore) {
        // set pending files in backup list to back to not_uploaded/ignored
        AppLogger.warn("Starting cancelling in BackupListTable.");
        int affectedRows = BackupListDao.updateStatus(db, UploadState.PENDING_UPLOAD,
                ignore ? UploadState.IGNORED : UploadState.NOT_UPLOADED);
        AppLogger.warn("Cancelled " + affectedRows + " pending uploads in BackupListTable.");
        // remove file uploads and blocks
        deleteAllFileUploads(db);
    }

    /**
     * Counts AUTO rows whose status is anything but DONE. Any exception is logged and 0 is
     * returned, so a failure looks the same as having no pending uploads.
     */
    public static int countPendingAutoUploads(SQLiteDatabase db) {
        int count = 0;
        Cursor c = null;

        try {
            StringBuilder rawQuery = new StringBuilder();
            rawQuery.append("SELECT COUNT(*) FROM ").append(TABLE_NAME);
            rawQuery.append(" WHERE ").append(UploadFileColumn.IS_MANUAL).append(" = ?").append(" AND ").append(UploadFileColumn.UPLOAD_STATUS).append(" <> ?");
            c = db.rawQuery(rawQuery.toString(), new String[] { String.valueOf(UploadMode.AUTO.ordinal()), String.valueOf(FileUploadState.DONE.ordinal())});
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
         } catch (Exception sqle) {
             AppLogger.error(sqle);
         } finally {
             CursorUtils.close(c);
         }
         return count;
    }
}
