/*
 * Seven states for removing from a playlist and re-requesting it; PlaylistUpdateSwitchMap gives
 * each one a case index.
 */
package com.ixvoza.cloud.ui.playlist;

enum PlaylistRemoveState {
	PRE_REMOVE, REMOVING, REMOVED, REMOVE_ERROR, REREQUESTING, REREQUESTED, REREQUEST_ERROR;
}
