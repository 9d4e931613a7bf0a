/*
 * Maps each playlist definition column to its SQL name; PlaylistTable builds its schema,
 * projection and queries from these values and relies on toString returning the stored name.
 */
package com.ixvoza.cloud.application.database;

public enum PlaylistColumn {

	ID("_id"),
	NAME("name"),
	UID("uid"),
	TYPE("type"),
	REGEXP_TYPE ("regexp_type"),
	OWNER ("owner"),
	CREATION_DATE ("creation_date"),
	EXPIRED ("expired"),
	NUMBER_OF_ITEMS ("num_items"),
	BYTESIZE ("byte_size"),
	THUMBNAIL_ID("thumbnail_id"),
	REPO("repo"),
	PATH("path"),
	FILENAME("file_name"),
	REVISION("revision"),
	THUMBNAIL_URL("thumbnail_url");

    private final String value;

    private PlaylistColumn(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

}
