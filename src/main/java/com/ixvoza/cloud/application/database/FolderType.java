/*
 * Enumerates three folder kinds: ALL, DEVICE_FOLDER and STANDARD_FOLDER, with no attached data.
 */
package com.ixvoza.cloud.application.database;

public enum FolderType {

  ALL,
  DEVICE_FOLDER,
  STANDARD_FOLDER;
}
