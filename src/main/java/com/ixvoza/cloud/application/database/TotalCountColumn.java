package com.ixvoza.cloud.application.database;

/**
 * Total count table columns in an enum
 */
public enum TotalCountColumn {

    /** Primary key */
    ID("_id"),

    /** Mime Type*/
    MIME_TYPE("type"),

    /** Is this a Playlist ? 1 for true*/
    IS_PLAYLISTS("is_playlists"),

    /** Total count */
    TOTAL_COUNT("count");


    private final String value;
    private TotalCountColumn(String value) { this.value = value; }
    /**
     * Returns the SQL column name, so constants can be joined into query strings.
     */
    public String toString() { return value; }
}
