/*
 * Lists the columns of a media item table, each constant carrying the SQL column name it stands
 * for. toString returns that name, so the constants can be concatenated straight into SQL and used
 * as ContentValues keys.
 */
package com.ixvoza.cloud.application.database;

public enum MediaItemColumn {

	ID("_id"),
	REVISION("rev"),
    NAME("name"),
    REPOSITORY("rep"),
    PARENT_PATH("path"),
    MIME_TYPE_ID("mime_id"),
    ALBUM_ID("album_id"),
    BYTE_SIZE("size"),
    TIMESTAMP("t"),
    CHECKSUM("sum"),
    NETWORK_CONDITION("network"),
    SQUARE_ALTERNATE("alt_sq"),
    LARGE_ALTERNATE("alt_large"),
    CONTENT_TOKEN("content_token"),
    PAGE_NUMBER("page_num"),
    TITLE("title"),
    ALBUM("album"),
    TRACK("track"),
    YEAR("year"),
    ARTIST("artist"),
	UI_SORT_ON("ui_sort_on"),
    PURGE_ORDER("purge_order"),
    DURATION("duration"),
    CAPTURE_DATE("capture_date"),
    WIDTH("width"),
    HEIGHT("heigth"),
    BITRATE("bitrate"),
    THUMBNAIL("thumbnail");


	private final String value;
	
	private MediaItemColumn(String value) {
		this.value = value;
	}
	
	public String toString() {
		return this.value;
	}
	
}
