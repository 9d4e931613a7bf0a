/*
 * Two states, PRE_DELETE and DELETING, for a playlist deletion request.
 */
package com.ixvoza.cloud.ui.playlist;

enum PlaylistDeleteState {
	PRE_DELETE, DELETING;
}
