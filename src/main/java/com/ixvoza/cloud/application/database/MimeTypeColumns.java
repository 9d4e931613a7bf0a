/*
 * Maps the mime type table's id and type fields to SQL column names via toString.
 */
package com.ixvoza.cloud.application.database;

public enum MimeTypeColumns {

  ID("_id"),
  MIME_TYPE("type");

  private final String columnName;

  MimeTypeColumns(String column) {
    columnName = column;
  }

  @Override
  public String toString() {
    return columnName;
  }

}
