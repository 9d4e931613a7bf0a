/*
 * Handles a tap on a playlist row. It reads that row's cursor, converts it to a PlayListDefinition
 * and stores it on the activity, then asks the activity to fetch the playlist and update its smapi
 * group.
 */
package com.ixvoza.cloud.ui.playlist;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.model.PlayListDefinition;

class AddToPlaylistItemClickListener implements AdapterView.OnItemClickListener {

    final AddToPlaylistActivity activity;

    AddToPlaylistItemClickListener(AddToPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapter, View arg1, int index, long id) {
        // The item at the tapped position is cast to Cursor, so the list must use a cursor-backed
        // adapter.
        Cursor cursor = (Cursor) activity.playlistsList.getItemAtPosition(index);
        PlayListDefinition playlistDef = PlaylistTable.fromCursor(cursor);
        activity.clickedPlaylist = playlistDef;
        activity.fetchPlaylist();
        activity.updateSmapiGroup();
    }
}
