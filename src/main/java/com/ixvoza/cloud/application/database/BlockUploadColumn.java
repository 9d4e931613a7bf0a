/*
 * Maps each block upload column to its SQL name, which toString returns for query building.
 */
package com.ixvoza.cloud.application.database;

public enum BlockUploadColumn {
    ID("_id"),
    CONTENT_UPLOAD_ID("upload_id"),
    OFFSET("offset"),
    LENGTH("length"),
    CHECKSUM("sum"),
    CONTENT_TOKEN("content_token"),
    TIMESTAMP("t");


    private final String value;
    private BlockUploadColumn(String value) { this.value = value; }
    public String toString() { return value; }
}
