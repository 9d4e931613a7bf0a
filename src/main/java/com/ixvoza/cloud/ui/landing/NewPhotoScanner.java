package com.ixvoza.cloud.ui.landing;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.MediaScanner;
import com.ixvoza.cloud.utils.AppLogger;

import java.io.File;

/**
 * Scans a camera photo into the media store, records it in the backup list, and then flags the
 * activity so the next LoadLocalMediaTask checks it for duplicates.
 */
public class NewPhotoScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    final LandingPageActivity activity;
    private MediaScannerConnection mediaScanner;
    private File photoFile;

    /**
     * The scanner scans the new photo to identify it in the media store. It also adds the entry to the backup list.
     * 
     * @param activity The reference to the current activity.
     * @param context The current context.
     * @param photoFile The photo file to be scanned.
     */
    public NewPhotoScanner(LandingPageActivity activity, final Context context, final File photoFile) {
        this.activity = activity;
        this.photoFile = photoFile;
        mediaScanner = new MediaScannerConnection(context, this);
    }

    public void startScan() {
        mediaScanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // The scan can only start after the connection is up, so startScan just connects.
        mediaScanner.scanFile(photoFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        // Get the id of the item from the scanned path
        final long mediaId = MediaScanner.getMediaIdByPath(0, path);
        BackupListDao.getOrInsertFile(CloudApplication.getInstance().getSessionManager().getWritableDatabase(),
                                      photoFile.getName(),
                                      photoFile.length(),
                                      0,
                                      photoFile.getPath(),
                                      photoFile.lastModified(),
                                      mediaId,
                                      UploadState.NOT_UPLOADED.ordinal());
        // The connection is released once the single file has been recorded.
        mediaScanner.disconnect();

        // Trigger some settings to try to detect whether or not there are duplicates of the item
        activity.photoTakenFromCamera = true;
        // Keeps a paused backup from restarting until the duplicate check sets this back to true.
        activity.refreshPending = false;

        AppLogger.debug("The new picture has been scanned. mPhotoTalenFromCamera: " + activity.photoTakenFromCamera
                + "; mDuplicatesVerified: " + activity.refreshPending);
    }
}
