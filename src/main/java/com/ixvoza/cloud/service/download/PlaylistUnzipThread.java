/*
 * Background step after a playlist zip has been extracted or has failed. It resolves the download
 * id to a playlist uid through DownloadRegistry, loads that playlist's row, and shows a success or
 * error notification. It then removes the registry entry. zipFile holds the extracted folder from
 * DownloadBroadcastReceiver, or null on failure.
 */
package com.ixvoza.cloud.service.download;

import android.database.Cursor;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.File;

class PlaylistUnzipThread extends Thread {

    final DownloadBroadcastReceiver receiver;
    private long downloadId;
    private boolean failed;
    private File zipFile;

    public PlaylistUnzipThread(DownloadBroadcastReceiver receiver, boolean failed, long downloadId, File zipFile) {
        super();
        this.receiver = receiver;
        this.failed = failed;
        this.downloadId = downloadId;
        this.zipFile = zipFile;
    }

    @Override
    public void run() {
        DownloadRegistry registry = DownloadRegistry.getInstance();
        String playlistUid = registry.getPlaylistUid(downloadId);
        Cursor c = null;
        try {
            // playlistUid is null when the download id is not registered.
            c = PlaylistTable.queryByUid(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), playlistUid);
            if (c != null && c.moveToFirst()) {
                PlayListDefinition definition = PlaylistTable.fromCursor(c);
                DownloadNotifier notifier = new DownloadNotifier(CloudApplication.getInstance());
                if (failed) {
                    notifier.showAlbumPlaylistError(definition);
                } else {
                    notifier.showAlbumPlaylistSuccess(definition,
                            new File(zipFile.getParentFile().getName(), zipFile.getName()).getPath());
                }
            }
        } finally {
            CursorUtils.close(c);
        }
        // This runs after the cursor is closed, including when no playlist row was found.
        registry.removeDownloadId(downloadId);
    }
}
