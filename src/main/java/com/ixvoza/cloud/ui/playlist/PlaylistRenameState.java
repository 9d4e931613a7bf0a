/*
 * Two states, PRE_RENAME and RENAMING, for a playlist rename request.
 */
package com.ixvoza.cloud.ui.playlist;

enum PlaylistRenameState {
	PRE_RENAME, RENAMING;
}
