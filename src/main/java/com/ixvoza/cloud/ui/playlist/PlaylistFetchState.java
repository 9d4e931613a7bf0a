/*
 * Phases of listing playlists, fetching one playlist and adding to it, each with in-progress, done
 * and error values.
 */
package com.ixvoza.cloud.ui.playlist;

enum PlaylistFetchState {
    PRE_FETCH_PLAYLISTS,
    FETCHING_PLAYLISTS,
    FETCHED_PLAYLISTS,
    FETCH_PLAYLISTS_ERROR,
    FETCHING_PLAYLIST,
    FETCHED_PLAYLIST,
    FETCH_PLAYLIST_ERROR,
    ADDING_TO_PLAYLIST,
    ADDED_TO_PLAYLIST,
    ADD_TO_PLAYLIST_ERROR
}
