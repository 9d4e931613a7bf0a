/*
 * Reads one album's row by the activity's albumId on a background thread. Back on the main thread,
 * it writes the artist and album name into the activity's header views and action bar title.
 */
package com.ixvoza.cloud.ui.media.music;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.AlbumTable;
import com.ixvoza.cloud.model.ShareItem;

/**
 * Loads information about an album.
 */
class AlbumInfoTask extends AsyncTask<Void, Void, ShareItem> {

    /**
     * Activity that uses this task.
     */
    final MusicAlbumActivity activity;

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    AlbumInfoTask(MusicAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ShareItem doInBackground(Void... param) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        return AlbumTable.getById(db, activity.albumId);
    }

    @Override
    protected void onPostExecute(ShareItem result) {
        showAlbumInfo(result);
    }

    /**
     * A null result leaves every view unchanged. The description holds the artist: an empty one
     * shows the unknown-artist text, the various-artists marker shows the shared string, and any
     * other value is shown as it is. An empty title both shows and titles the page with the
     * unknown-album string.
     */
    protected void showAlbumInfo(ShareItem result) {
        if (result != null) {
            if (TextUtils.isEmpty(result.getDescription())) {
                activity.artistNameView.setText(R.string.music_item_unknown_artist);
            } else if ("##VARIOUS_ARTISTS##".equals(result.getDescription())) {
                activity.artistNameView.setText(R.string.music_album_various_artists);
            } else {
                activity.artistNameView.setText(result.getDescription());
            }
            if (TextUtils.isEmpty(result.getTitle())) {
                activity.albumNameView.setText(R.string.music_item_unknown_album);
                activity.setTitleFromResource(R.string.music_item_unknown_album);
            } else {
                activity.albumNameView.setText(result.getTitle());
                activity.setActionBarTitle(result.getTitle());
            }
        }
    }
}
