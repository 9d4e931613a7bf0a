package com.ixvoza.lib.sec.storage.table;

/**
 * The columns of the 'LogsTable' SQLiteDatabase table.
 */
enum Column {
    /**
     * Names are the SQL column names. Ordinals index EventTable's COLUMNS projection, so
     * reordering the first three breaks cursor reads.
     */
    _id,
    TIMESTAMP,
    PAYLOAD,
    USER
}
