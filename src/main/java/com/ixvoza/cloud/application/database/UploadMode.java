/*
 * Two upload modes, AUTO and MANUAL, carrying no extra data.
 */
package com.ixvoza.cloud.application.database;

public enum UploadMode {

  AUTO,
  MANUAL;
}
