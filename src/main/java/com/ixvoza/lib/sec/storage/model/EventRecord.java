package com.ixvoza.lib.sec.storage.model;

import java.util.Map;

/**
 * One LogsTable row. payload is the PAYLOAD JSON parsed back into a string-to-string map.
 */
public final class EventRecord {

    /**
     * Row ID of event.
     */
    public long id;

    /**
     * Timestamp of event.
     */
    public long timestamp;

    /**
     * Payload of event.
     */
    public Map payload;

}
