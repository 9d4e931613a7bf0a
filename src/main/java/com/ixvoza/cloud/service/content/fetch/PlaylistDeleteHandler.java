/*
 * Removes a playlist locally after the server confirms its deletion. The playlist count for
 * ownerId drops by one, the playlist's element rows are deleted, then its own row, and the content
 * engine is told. Exceptions in that work reach the listener as onReset, while a failed request
 * reaches it as onRenamed with the playlist id.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.service.content.ContentEngine;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.FileOperationListener;
import com.ixvoza.cloud.utils.AppLogger;

import org.apache.http.Header;

public class PlaylistDeleteHandler extends TimedResponseHandler {
    private final FileOperationListener listener;
    private final String playlistId;
    private final String ownerId;

    public PlaylistDeleteHandler(FileOperationListener listener, String playlistId, String ownerId) {
        this.listener = listener;
        this.playlistId = playlistId;
        this.ownerId = ownerId;
    }

    @Override
    public void onSuccess(Header[] headers, String data) {
        try {
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            ContentEngine engine = CloudApplication.getInstance().getContentManager();

            // The count drops before, and regardless of, the row delete below; 3 becomes 2 even if
            // no row matches playlistId.
            long total = TotalCountTable.getTotalCount(db, true, ownerId);
            TotalCountTable.insertOrUpdate(db, ownerId, true, total - 1);

            // Element rows are removed before the playlist row, both keyed by playlistId.
            PlaylistElementsDao.deleteByPlaylistUid(db, playlistId);

            int exit = PlaylistTable.deleteByUid(db, playlistId);

            if (exit > 0) {
                AppLogger.verbose("BridatoPlaylistDleteResponse: Playlist " + playlistId + " successfully removed. ");
            }

            // The engine is notified only when a listener was supplied, although the call goes to
            // the engine.
            if (null != listener) {
                engine.onPlaylistDeleted(playlistId);
            }
        } catch (Exception e) {
            ContentException contentException;
            contentException = ContentException.fromThrowable(e, data);
            if (null != listener) {
                listener.onReset(contentException);
            }
        }
    }

    @Override
    public void onFailure(java.lang.Throwable throwable, java.lang.String message) {
        ContentException contentException;

        contentException = ContentException.fromThrowable(throwable, message);
        if (null != listener) {
            listener.onRenamed(contentException, playlistId);
        }
    }
}
