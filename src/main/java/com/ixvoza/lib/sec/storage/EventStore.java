package com.ixvoza.lib.sec.storage;

import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.storage.model.EventRecord;

/**
 * A repository for security-related events.
 */
public interface EventStore {

    /**
     * Inserts a event into the database.
     * @param ord The source.
     */
    void insertEvent(SecEvent ord);

    /**
     * Assigns a user ID  to events in the database.
     * @param user User ID.
     */
    void assignUser(String user);

    /**
     * Deletes log.
     * @param ids IDs of logs to remove.
     */
    void deleteEvents(EventRecord[] ids);

    /**
     * Gets a chunk of outdated records.
     * @param chunkSize The chunk size.
     * @param maxAgeMillisecs The max age of retained log entries [ms].
     * @return The events.
     */
    EventRecord[] loadEventsOlderThan(long maxAgeMillisecs, int chunkSize);

    /**
     * Gets a chunk of events for a specific user.
     * @param chunkSize The chunk size.
     * @param user User ID.
     * @return The events.
     */
    EventRecord[] loadEventsForUser(String user, int chunkSize);

    /**
     * Returns a list of users with events in the database.
     * @return Users.
     */
    String[] getUsers();

    /**
     * Deletes all events.
     */
    void deleteAllEvents();

    /**
     * Removes events older than ten days and events exceeding
     * max capacity.
     */
    void pruneEvents();

    /**
     * Forces database to open and keep open.
     */
    void openWritable();

}
