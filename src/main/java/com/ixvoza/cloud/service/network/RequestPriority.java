/*
 * Lane a request was queued in; NetworkEngine uses it to pick which running counter to change.
 */
package com.ixvoza.cloud.service.network;

enum RequestPriority {
	DOWNLOAD, SERVICE, UPLOAD
}
