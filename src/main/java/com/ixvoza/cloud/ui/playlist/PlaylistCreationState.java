/*
 * Two states, PRE_CREATE and CREATING, for a playlist creation request.
 */
package com.ixvoza.cloud.ui.playlist;

enum PlaylistCreationState {
	PRE_CREATE, CREATING;
}
