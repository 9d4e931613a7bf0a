/*
 * Names the columns of playlist element rows; toString returns the stored SQL name rather than the
 * constant's name, so constants drop directly into query strings and ContentValues keys.
 */
package com.ixvoza.cloud.application.database;

public enum  PlaylistElementsColumns {

    ID("_id"),
    REVISION("rev"),
    NAME("name"),
    REPOSITORY("rep"),
    PATH("path"),
    MIME_TYPE_ID("mime_id"),
    BYTE_SIZE("size"),
    TIMESTAMP("t"),
    NETWORK_CONDITION("network"),
    SQUARE_ALTERNATE("alt_sq"),
    LARGE_ALTERNATE("alt_large"),
    CONTENT_TOKEN("content_token"),
    TITLE("title"),
    ALBUM("album"),
    ALBUM_ID("album_id"),
    TRACK("track"),
    YEAR("year"),
    ARTIST("artist"),
    DURATION("duration"),
    ORDER_PATHID("order_pathid"),
    /**
     * The Java name differs from the stored name, which is uid, the same string PlaylistColumn.UID
     * uses.
     */
    PLAYLIST_UID("uid"),
    CAPTURE_DATE("capture_date"),
    WIDTH("width"),
    HEIGHT("heigth"),
    BITRATE("bitrate"),
    ORDER("playlist_order"),
    THUMBNAIL("thumbnail");

    private final String value;

    private PlaylistElementsColumns(String value){
        this.value = value;
    }

    public String toString(){
        return this.value;
    }
}
