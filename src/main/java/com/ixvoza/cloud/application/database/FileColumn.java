package com.ixvoza.cloud.application.database;

/**
 * File columns in an enum
 */
public enum FileColumn {

    /** Primary key */
    ID("_id"),

    /** File name */
    FILE_NAME("name"),

    /** File size */
    FILE_SIZE("size"),

    /** File type */
    FILE_TYPE("type"),

    /** File checksum */
    FILE_CHECKSUM("checksum"),

    /** File path */
    FILE_PATH("path"),

    /** Change timestamp */
    FILE_TIMESTAMP("time"),

    /** Alternate id */
    FILE_ALTERNATE_ID("alt_id"),

    /** Upload status */
    FILE_STATUS("status");

    private final String value;
    private FileColumn(String value) { this.value = value; }
    /**
     * Returns the SQL column name, so constants can be concatenated directly into query strings
     * and ContentValues keys.
     */
    public String toString() { return value; }
}
