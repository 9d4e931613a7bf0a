package com.ixvoza.cloud.ui.media.music;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;

import java.util.ArrayList;

/**
 * Loads a list of songs in albums.
 */
class AlbumSongIdsTask extends AsyncTask<Long, Void, Cursor> {

    /**
     * Activity that uses this task.
     */
    final MusicAlbumActivity activity;

    /**
     * Flag to indicate whether the activity should be finished when the cursor is empty.
     */
    private boolean finishIfEmpty;

    /**
     * Song ids collected in the background, handed to the activity on the main thread.
     */
    private ArrayList songIds;

    /**
     * Constructor with activity argument and finishIfEmpty flag.
     *
     * @param activity      instance of currently running activity.
     * @param finishIfEmpty flag to indicate whether to finish if adapter is empty, optional (default is false).
     */
    public AlbumSongIdsTask(MusicAlbumActivity activity, boolean finishIfEmpty) {
        this.activity = activity;
        this.finishIfEmpty = finishIfEmpty;
    }

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    public AlbumSongIdsTask(MusicAlbumActivity activity) {
        this(activity, false);
    }

    @Override
    protected Cursor doInBackground(Long... param) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        // The varargs argument is ignored and the album id is read from the activity, so execute()
        // with no arguments behaves the same.
        Cursor c = RemoteFileDao.queryTracksInAlbum(db, activity.albumId);
        if ((c != null) && c.moveToFirst()) {
            // allSongIds is replaced only when the album has songs; an empty result keeps the
            // previous list.
            songIds = new ArrayList();
            // Collects every song id for selectAll and isAllSelected. The cursor is then returned
            // open for the adapter.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                long id = c.getLong(c.getColumnIndex(MediaItemColumn.ID.toString()));
                songIds.add(id);
            }
        }
        return c;
    }

    @Override
    protected void onPostExecute(Cursor c) {
        if (songIds != null) {
            activity.allSongIds = songIds;
        }
        deliverCursor(c);
    }

    protected void deliverCursor(Cursor c) {
        // Runs on the main thread and passes finishIfEmpty on to the activity.
        activity.bindCursor(c, finishIfEmpty);
    }
}
