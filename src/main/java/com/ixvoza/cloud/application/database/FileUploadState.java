/*
 * Lists eleven upload states whose ordinals run from 0 to 10 in declaration order, so DONE is 8
 * and FINALIZING_CONTENT and FINALIZING_METADATA are 9 and 10.
 */
package com.ixvoza.cloud.application.database;

/**
 * Declaration order fixes ordinal(). Appending new states leaves existing ordinals unchanged.
 */
public enum FileUploadState {

  CHECKSUM_CALCULATION_PENDING,
  CONTENT_QUERY_REQUIRED,
  CONTENT_QUERY_SENT,
  CONTENT_UPLOAD_REQUIRED,
  CONTENT_METADATA_UPLOAD_REQUIRED,
  CONTENT_METADATA_CHECK_REQUIRED,
  CONTENT_METADATA_CHECK_SENT,
  UPLOAD_IN_PROGRESS,
  DONE,
  FINALIZING_CONTENT,
  FINALIZING_METADATA;
}
