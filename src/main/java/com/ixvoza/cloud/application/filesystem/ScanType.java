/*
 * Lists scan modes; only the names are defined here, without behaviour.
 */
package com.ixvoza.cloud.application.filesystem;

public enum ScanType {

	NONE,
	FIRST_SCAN,
	RESCAN,
	COMPARISON,
	AUTO_BACKUP_ASC,
	AUTO_BACKUP_DESC,
	DOWNLOAD_DEVICE_FOLDER

}
