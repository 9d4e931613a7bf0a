package com.ixvoza.lib.sec.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.storage.model.EventRecord;
import com.ixvoza.lib.sec.storage.table.EventTable;
import com.ixvoza.lib.sec.util.JsonUtils;

/**
 * SQLite-backed EventStore. Every operation goes through this helper's cached connection to
 * "seclib_events.db".
 */
public final class EventDatabase extends SQLiteOpenHelper implements EventStore {

    /**
     * Current version of SecLib database.
     */
    private static final int DB_VERSION = 2;

    /**
     * Default constructor.
     * @param context The context.
     */
    public EventDatabase(Context context) {
        // This file name must match the destination LegacyStorageMigrator gives the legacy
        // database, so migrated events are picked up here.
        super(context, "seclib_events.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EventTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1 to 2 step is handled. Version 2 adds the USER column, which onCreate already
        // includes for fresh installs; any other version pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            EventTable.addUserColumn(db);
        }
    }

    /**
     * Inserts a event into the database.
     * @param ord The source.
     */
    @Override
    public synchronized void insertEvent(SecEvent ord) {
        EventTable.insert(getWritableDatabase(), ord.getTimestamp(), JsonUtils.toJson(ord.getAttributes()));
    }

    /**
     * Assigns a user ID  to events in the database.
     * @param user User ID.
     */
    @Override
    public void assignUser(String user) {
        // Rows still untagged always receive a non-null user; a null ID is stored as "Unknown".
        if (user != null) {
            EventTable.assignUser(getReadableDatabase(), user);
        } else {
            EventTable.assignUser(getReadableDatabase(), "Unknown");
        }
    }

    /**
     * Returns a list of users with events in the database.
     * @return Users.
     */
    @Override
    public String[] getUsers() {
        return EventTable.queryUsers(getReadableDatabase());
    }

    /**
     * Gets a chunk of events for a specific user.
     * @param chunkSize The chunk size.
     * @param user User ID.
     * @return The events.
     */
    @Override
    public EventRecord[] loadEventsForUser(String user, int chunkSize) {
        return EventTable.queryByUser(getReadableDatabase(), user, chunkSize);
    }

    /**
     * Gets a chunk of outdated events.
     * @param chunkSize The chunk size.
     * @param maxAgeMillisecs The max age of retained log entries [ms].
     * @return The events.
     */
    @Override
    public EventRecord[] loadEventsOlderThan(long maxAgeMillisecs, int chunkSize) {
        return EventTable.queryOlderThan(getReadableDatabase(), maxAgeMillisecs, chunkSize);
    }

    /**
     * Deletes log.
     * @param ids IDs of logs to remove.
     */
    @Override
    public synchronized void deleteEvents(EventRecord[] ids) {
        EventTable.deleteByIds(getWritableDatabase(), ids);
    }

    /**
     * Deletes all events.
     */
    @Override
    public void deleteAllEvents() {
        EventTable.deleteAll(getWritableDatabase());
    }

    /**
     * Removes events older than ten days and events exceeding
     * max capacity.
     */
    @Override
    public void pruneEvents() {
        // 10 d x 24 h x 3600 s x 1000 ms = 864,000,000 ms. The int part is only 864,000, and the
        // 1000L widens the product to long.
        long lastTenDaysInMillisecs = Clock.now() - (10 * 24 * 3600 * 1000L);
        // Age pruning runs first, so the 1000-row cap below counts only rows that survived it.
        EventTable.deleteOlderThan(getWritableDatabase(), lastTenDaysInMillisecs);
        EventTable.deleteOldest(getWritableDatabase(), 1000L);
    }

    /**
     * Forces database to open and keep open.
     */
    @Override
    public void openWritable() {
        // The first call creates or upgrades the file through onCreate or onUpgrade; later calls
        // reuse the cached connection.
        getWritableDatabase();
    }

}
