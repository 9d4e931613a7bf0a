package com.ixvoza.cloud.application.database;

/**
 * Album table columns in an enum
 */
public enum AlbumColumn {

    /** Primary key */
    ID("_id"),

    /**
     * Constant order must match AlbumTable.columns, because cursors are read by ordinal().
     */
    NAME("name"),

    YEAR("year"),

    ARTIST("artist");

    private final String value;
    private AlbumColumn(String value) { this.value = value; }
    public String toString() { return value; }
}
