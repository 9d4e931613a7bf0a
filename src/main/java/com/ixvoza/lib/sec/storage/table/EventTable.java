package com.ixvoza.lib.sec.storage.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.storage.model.EventRecord;
import com.ixvoza.lib.sec.util.IoUtils;
import com.ixvoza.lib.sec.util.JsonUtils;
import com.ixvoza.lib.sec.util.Logger;

/**
 * Contains the 'LogsTable' SQLiteDatabase table.
 */
public final class EventTable {

    private static final String TABLE_NAME = "LogsTable";

    /**
     * Same name as Column._id; the delete conditions and ORDER BY clauses rely on this.
     */
    private static final String ID = "_id";

    /**
     * SQL condition for matching events older than a specific time.
     */
    private static final String OLDER_THAN_WHERE
            = ID  + " IN (SELECT " + Column._id + " FROM " + TABLE_NAME + " WHERE " + Column.TIMESTAMP + " < ?)";

    /**
     * SQL condition for matching events to remove if they exceed capacity.
     */
    private static final String OLDEST_WHERE
            = ID + " IN (SELECT " + Column._id + " FROM " + TABLE_NAME + " ORDER BY " + Column._id + " LIMIT ?)";

    /**
     * The columns that will be included in the created database entries.
     */
    private static final String[] COLUMNS = {
        Column._id.toString(),
        Column.TIMESTAMP.toString(),
        Column.PAYLOAD.toString()
    };

    /**
     * Create the database table.
     * @param dbInstance database object
     * @return 'TRUE' when table was successfully created
     */
    public static boolean createTable(SQLiteDatabase dbInstance) {
        // The table includes USER so a fresh install matches a version-1 table after
        // addUserColumn.
        boolean isCreated = true;

        // @formatter:off
        StringBuffer logsTableSql = new StringBuffer()
            .append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append("").append(Column._id).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
                .append("").append(Column.TIMESTAMP).append(" INTEGER").append(", ")
                .append("").append(Column.PAYLOAD).append(" TEXT").append(", ")
                .append("").append(Column.USER).append(" TEXT")
            .append("); ");
        // @formatter:on

        try {
            // A SQLException is logged and turned into false rather than propagated.
            dbInstance.execSQL(logsTableSql.toString());
        } catch (SQLException ex) {
            Logger.logError("SQLException", ex);
            isCreated = false;
        }

        return isCreated;
    }

    /**
     * Add user column to database table.
     * @param database database object
     */
    public static void addUserColumn(SQLiteDatabase database) {
        // Valid only on a table without USER; SQLite rejects adding a column that already exists.
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Column.USER + " TEXT");
    }

    /**
     * Create a log entry into the database table.
     * @param database database object
     * @param timestamp time
     * @param payLoad JSON string of the event attributes
     * @return 'TRUE' when entry was successfully created
     */
    public static boolean insert(SQLiteDatabase database, long timestamp, String payLoad) {
        boolean isSuccessFul = false;
        // Null arguments throw instead of returning false.
        if (database == null) {
            throw new IllegalArgumentException("database must not be NULL");
        }
        if (payLoad == null) {
            throw new IllegalArgumentException("payload must not be NULL");
        }

        Logger.logInfo("LogsTable.create() timestamp[" + timestamp + "] payload[" + payLoad + "]");

        ContentValues initialValues = new ContentValues();
        // USER is left unset, so new rows stay NULL until assignUser tags them.
        initialValues.put(Column.TIMESTAMP.toString(), timestamp);
        initialValues.put(Column.PAYLOAD.toString(), payLoad);

        try {
            // insertOrThrow reports failure by throwing; the catch turns that into false.
            isSuccessFul = (database.insertOrThrow(TABLE_NAME, null, initialValues) != -1);
        } catch (SQLException ex) {
            Logger.logError("SQLException", ex);
        }

        return isSuccessFul;
    }

    /**
     * Delete multiple log entries by ID.
     * @param database The database object.
     * @param entries IDs of entries to remove.
     * @return 'TRUE' when entries were successfully removed
     */
    public static boolean deleteByIds(SQLiteDatabase database, EventRecord[] entries) {
        boolean isSuccessFul = false;

        // Builds the list inline from long IDs, e.g. IDs 3, 7, 12 give "_id IN (3, 7, 12)". A null
        // array or null element throws NullPointerException.
        StringBuilder ids = new StringBuilder();
        for (EventRecord entry : entries) {
            if (ids.length() != 0) {
                ids.append(", ");
            }
            ids.append(entry.id);
        }

        int rowsDeleted = database.delete(TABLE_NAME, ID + " IN (" + ids.toString() + ")", null);
        Logger.logDebug("LogsTable.deleteById() Deleted[" + rowsDeleted + "] row(s)");
        // True only if at least one row went; IDs already deleted count as zero.
        isSuccessFul = rowsDeleted > 0;

        return isSuccessFul;
    }

    /**
     * Remove entries that exceed max age.
     * @param database database instance
     * @param minTimestamp earliest permissable timestamp in milliseconds.
     * @return TRUE when entries exceed max capacity and have been removed
     */
    public static boolean deleteOlderThan(SQLiteDatabase database, long minTimestamp) {
        boolean isSuccessFul = false;

        // The cutoff is a bound argument compared with "<", so a row stamped exactly minTimestamp
        // is kept.
        String[] whereArgs = new String[] { String.valueOf(minTimestamp) };
        int numberOfRowsRemoved = database.delete(TABLE_NAME, OLDER_THAN_WHERE, whereArgs);
        Logger.logDebug("LogsTable.deleteOlderThan() Deleted [" + numberOfRowsRemoved
                + "] row(s) older than [" + minTimestamp + "]");
        isSuccessFul = (numberOfRowsRemoved > 0);

        return isSuccessFul;
    }

    /**
     * Remove oldest entries which exceed max capacity.
     * @param database database instance
     * @param maxCapacity max capacity of remaining entries
     */
    public static void deleteOldest(SQLiteDatabase database, long maxCapacity) {
        // Example: 1,250 rows with a cap of 1000 removes the 250 lowest _id rows. At or below the
        // cap the LIMIT is 0 and nothing is deleted.
        long numberOfRowsToRemove = Math.max(0, DatabaseUtils.queryNumEntries(database, TABLE_NAME) - maxCapacity);
        String[] whereArgs = new String[] { String.valueOf(numberOfRowsToRemove) };
        database.delete(TABLE_NAME, OLDEST_WHERE, whereArgs);
        Logger.logDebug("LogsTable.deleteOldest() Deleted the [" + numberOfRowsToRemove + "] oldest row(s),");
    }

    /**
     * Delete all entries in the database table.
     * @param database database instance
     */
    public static void deleteAll(SQLiteDatabase database) {
        // A null where clause removes every row. AUTOINCREMENT keeps its counter, so new IDs
        // continue upward.
        database.delete(TABLE_NAME, null, null);
        Logger.logDebug("LogsTable.database() Deleted all rows in database");
    }

    /**
     * Assign user ID to events.
     * @param database database instance
     * @param user user ID.
     */
    public static void assignUser(SQLiteDatabase database, String user) {
        ContentValues values = new ContentValues();
        values.put(Column.USER.toString(), user);
        // Only untagged rows change; rows that already have a user keep it.
        database.update(TABLE_NAME, values, Column.USER + " IS NULL", null);
    }

    /**
     * Find users.
     * @param database database instance
     * @return users
     */
    public static String[] queryUsers(SQLiteDatabase database)  {
        Cursor cursor = null;
        try {
            // Grouping by USER yields one row per distinct non-null user.
            cursor = database.query(
                    TABLE_NAME,
                    new String[] { Column.USER.toString() },
                    Column.USER + " IS NOT NULL", null, Column.USER.toString(), null, null, null);

            // No users gives an empty array, not null.
            String[] users = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); ++i) {
                users[i] = cursor.getString(0);
            }
            return users;
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Find events belonging to the specified user.
     * @param database database instance
     * @param user user ID.
     * @param numberOfEntries numberOfEntries
     * @return list of log entries
     */
    public static EventRecord[] queryByUser(SQLiteDatabase database, String user, int numberOfEntries)  {
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            // A null user selects untagged rows with IS NULL, because "= ?" never matches NULL.
            if (user != null) {
                selection = Column.USER + " = ?";
                selectionArgs = new String[] { user };
            } else {
                selection = Column.USER + " IS NULL";
                selectionArgs = null;
            }

            // Ordered by _id ascending and limited to numberOfEntries, so the oldest inserted rows
            // come first.
            cursor = database.query(
                    TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, ID, String.valueOf(numberOfEntries));
            // No rows returns null rather than an empty array; callers must check.
            if (cursor.getCount() > 0) {
                EventRecord[] entries = new EventRecord[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); ++i) {
                    EventRecord curValue = new EventRecord();
                    // Column ordinals are used as cursor indexes, so they must equal the positions
                    // in COLUMNS.
                    curValue.id = cursor.getLong(Column._id.ordinal());
                    curValue.timestamp = cursor.getLong(Column.TIMESTAMP.ordinal());
                    // A payload that does not parse becomes an empty map instead of throwing.
                    curValue.payload = JsonUtils.parseJson(cursor.getString(Column.PAYLOAD.ordinal()));
                    entries[i] = curValue;
                }
                return entries;
            } else {
                return null;
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Fetch upto 'numberOfEntries' which are older than specified max age.
     * @param database database instance
     * @param maxAgeMillisecs max age in milliseconds
     * @param numberOfEntries max number of log entries to fetch
     * @return list of log entries
     */
    public static EventRecord[] queryOlderThan(SQLiteDatabase database, long maxAgeMillisecs, int numberOfEntries)  {
        Cursor cursor = null;
        try {
            // The cutoff is computed at call time and inlined as a number. Example: now 1,000,000
            // and maxAge 600,000 gives "TIMESTAMP<400000".
            cursor = database.query(
                    TABLE_NAME, COLUMNS, Column.TIMESTAMP + "<" + (Clock.now() - maxAgeMillisecs),
                    null, null, null, ID, String.valueOf(numberOfEntries));
            // No rows returns null.
            if (cursor.getCount() > 0) {
                EventRecord[] entries = new EventRecord[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); ++i) {
                    EventRecord curValue = new EventRecord();
                    curValue.id = cursor.getLong(Column._id.ordinal());
                    curValue.timestamp = cursor.getLong(Column.TIMESTAMP.ordinal());
                    curValue.payload = JsonUtils.parseJson(cursor.getString(Column.PAYLOAD.ordinal()));
                    entries[i] = curValue;
                }
                return entries;
            } else {
                return null;
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

}
