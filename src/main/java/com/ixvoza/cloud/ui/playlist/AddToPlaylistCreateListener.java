/*
 * Click handler that passes the pending add-to-playlist request to CreateNewPlaylistActivity, then
 * closes the add dialog. It copies the playlist type, the file ids, their from-playlist flag, and
 * the smapi id and content into the intent.
 */
package com.ixvoza.cloud.ui.playlist;

import android.content.Intent;
import android.view.View;

import java.io.Serializable;

class AddToPlaylistCreateListener implements View.OnClickListener {

    final AddToPlaylistActivity activity;

    AddToPlaylistCreateListener(AddToPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, CreateNewPlaylistActivity.class);
        intent.putExtra("EXTRA_PLAYLIST_TYPE", activity.playlistType);
        // The Serializable cast selects the Serializable putExtra overload for the list.
        intent.putExtra("EXTRA_FILE_IDS", (Serializable) activity.fileIds);
        intent.putExtra("EXTRA_FILE_IDS_ARE_FROM_PLAYLIST", activity.filesFromPlaylist);
        intent.putExtra("EXTRA_SMAPI_ID", activity.smapiId);
        intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) activity.smapiContent);
        activity.startActivity(intent);
        activity.finish();
    }
}
