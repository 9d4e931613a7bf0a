/*
 * Maps each upload record field, from file name, path and size to offset, checksum, retry weight,
 * status and token, to its SQL column name.
 */
package com.ixvoza.cloud.application.database;

public enum UploadFileColumn {

  ID("_id"),
  FILE_NAME("name"),
  FILE_DIR_PATH("path"),
  SIZE("size"),
  OFFSET("offset"),
  CHECKSUM("sum"),
  JOB_ID("job_id"),
  RETRY_WEIGHT("retry"),
  UPLOAD_STATUS("status"),
  IS_MANUAL("manual"),
  CONTENT_TOKEN("token");

  private final String columnName;

  UploadFileColumn(String column) {
    columnName = column;
  }

  @Override
  public String toString() {
    return columnName;
  }

}
