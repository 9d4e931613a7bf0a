/*
 * Maps each item table field to its short SQL column name, returned by toString so constants can
 * be concatenated straight into SQL strings and ContentValues keys.
 */
package com.ixvoza.cloud.application.database;

public enum ItemColumn {

  ID("_id"),
  REVISION("rev"),
  NAME("name"),
  PARENT_PATH("path"),
  PARENT_FOLDER_ID("path_id"),
  REPOSITORY("repo"),
  BYTE_SIZE("size"),
  TIMESTAMP("t"),
  ITEM_COUNT("c"),
  DEVICE_TYPE("d_type"),
  DEVICE_ID("d_id"),
  LAST_MODIFIED("l_m"),
  ETAG("e"),
  PAGE_NUMBER("page_num");

  private final String columnName;

  ItemColumn(String column) {
    columnName = column;
  }

  @Override
  public String toString() {
    return columnName;
  }

}
