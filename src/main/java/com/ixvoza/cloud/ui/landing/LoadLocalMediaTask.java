package com.ixvoza.cloud.ui.landing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.filesystem.MediaItemId;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.FileHasher;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * This task loads the photos, videos, music and files shown on the landing page from the local database,
 * checks a newly taken photo for duplicates, and then refreshes the related views.
 */
class LoadLocalMediaTask extends AsyncTask<Boolean, Void, Void> {
    final LandingPageActivity activity;

    private Cursor photosCursor = null;

    private Cursor videosCursor = null;

    private Cursor audiosCursor = null;

    private Cursor mediaCursor = null;

    private boolean backupWasPaused = false;

    private boolean cursorsLoaded = false;

    private boolean listsLoaded = false;

    /**
     * The previous task is cancelled here, but refreshTask only points to this task once
     * onPreExecute runs. Until then it still holds the cancelled task.
     */
    public LoadLocalMediaTask(final LandingPageActivity a) {
        super();
        this.activity = a;

        // Cancel any running refresh task
        if (activity.refreshTask != null) {
            activity.refreshTask.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        /*
         * Sets the refreshTask to this task. We have refreshTask
         * as a reference holder, thus we can control its execution
         * when some update of the data happens while a previous task is running.
         */
        activity.refreshTask = this;
    }

    /**
     * onPostExecute does not run after a cancel, so cursors opened in the background but never
     * handed to an adapter must be closed here.
     */
    @Override
    protected void onCancelled() {
        activity.refreshTask = null;

        // Close any open cursor if the task is canceled.
        CursorUtils.close(photosCursor);
        CursorUtils.close(videosCursor);
        CursorUtils.close(audiosCursor);
        CursorUtils.close(mediaCursor);
    }

    @Override
    protected Void doInBackground(final Boolean... arg) {

        // Expects exactly three flags: sync progress, reload preview cursors, and reload local
        // lists. Any other argument count does nothing. A null flag throws when it is unboxed.
        if ((arg != null) && (3 == arg.length)) {
            if (arg[0]) {
                activity.syncProgressState();
                backupWasPaused = true;
            }

            final SQLiteDatabase readDb = CloudApplication.getInstance().getSessionManager().getReadableDatabase();

            if (arg[1]) {
                AppLogger.debug("Update mPhotosCursor and mVideosCursor.");
                // The limit is one grid row per media type. For example, 4 columns loads at most 4
                // rows each.
                final String limit = Integer.toString(activity.columnCount);
                photosCursor = RemoteFileDao.queryFilesByMimeTypes(readDb, new String[] {"image/"}, false, limit);
                videosCursor = RemoteFileDao.queryFilesByMimeTypes(readDb, new String[] {"video/"}, false, limit);
                // When music is disabled, audiosCursor stays null and onPostExecute marks the
                // music pod as empty.
                if (activity.musicEnabled) {
                    audiosCursor = RemoteFileDao.queryFilesByMimeTypes(readDb, new String[] {"audio/"}, false, limit);
                }
                mediaCursor = RemoteFileDao.queryFilesByMimeTypes(readDb,
                                                                  new String[] {"image/", "video/", "audio/"},
                                                                  true,
                                                                  limit);
                cursorsLoaded = true;
                // Also set here so that onPostExecute updates the progress visibility after a
                // cursor reload.
                listsLoaded = true;
                AppLogger.debug("mPhotosCursor: " + photosCursor.getCount() + " mVideosCursor: "
                        + videosCursor.getCount());
            }

            // Update the lists
            if (arg[2]) {
                // Loads two grid rows of local files. For example, 4 columns loads the latest 8.
                activity.localImages = BackupListDao.getLatestFiles(readDb, activity.columnCount * 2);

                // Verify if there are any duplicates of the item
                if (activity.photoTakenFromCamera) {
                    // With one entry or fewer, the trigger stays set and the check is tried again
                    // on a later run. refreshPending is still set below.
                    if (activity.localImages.size() > 1) {
                        // Clean the trigger
                        activity.photoTakenFromCamera = false;

                        // Execute the process
                        AppLogger.debug("Starting the check to see if there are duplicates... Local items: "
                                + activity.localImages.size());
                        try {
                            final File file = activity.getItems();
                            boolean toBeDeleted = false;
                            if (file.exists()) {

                                final String checksum = FileHasher.computeSha256(file);

                                int index = -1;
                                for (int i = 0; i < activity.localImages.size(); ++i) {
                                    final MediaItemId item = (MediaItemId) activity.localImages.get(i);
                                    AppLogger.debug("Checking file " + item.getName());
                                    // Entries named with the new file's path are skipped and their
                                    // index is kept, and the last one wins. After a checksum
                                    // match, the remaining entries are only checked for that
                                    // index.
                                    if (!toBeDeleted && !item.getName().equals(file.getPath())) {
                                        // Calculate the checksum
                                        final File checkedFile = new File(item.getName());
                                        final String checkedChecksum = FileHasher.computeSha256(checkedFile);
                                        if (checksum.equals(checkedChecksum)) {
                                            toBeDeleted = true;
                                            AppLogger.debug("The checksum matches");
                                        } else {
                                            AppLogger.debug("The checksum does not match");
                                        }
                                    } else if (item.getName().equals(file.getPath())) {
                                        AppLogger.debug("Skipping file");
                                        index = i;
                                    }
                                }
                                if (index >= 0) {
                                    // Remove the entry of the skipped file from the list.
                                    AppLogger.debug("Deleting the picture from the list");
                                    // Removal happens after the loop so the indices stay valid
                                    // while iterating.
                                    activity.localImages.remove(index);
                                }
                                if (toBeDeleted) {
                                    // Delete the media from the disk and the media store
                                    AppLogger.debug("Deleting the picture from the file system and the media store");
                                    // The path is captured before the delete because it is needed
                                    // for the media store query.
                                    final String path = file.getAbsolutePath();
                                    file.delete();

                                    // Perform the delete in the media store
                                    activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                         MediaStore.Images.Media.DATA + "=?",
                                                                         new String[] {path});
                                }
                            }
                        } catch (final NoSuchAlgorithmException e) {
                            // If hashing fails, the error is only logged. refreshPending is still
                            // set, so a paused backup can restart without a finished check.
                            AppLogger.error(e);
                        } catch (final IOException e) {
                            AppLogger.error(e);
                        } catch (final InterruptedException e) {
                            AppLogger.error(e);
                        }
                    }

                    // Verification finished
                    activity.refreshPending = true;
                }
                listsLoaded = true;
            }

            // Verify if the automatic backup needs to be restarted
            final SettingsStore settings = activity.getAppState();
            // The backup restarts only when it is paused and the duplicate check has run. Both
            // triggers are cleared so it restarts once.
            if (settings.isAutomaticBackupPaused()) {
                // Verify if the backup needs to be restarted
                if (activity.refreshPending) {
                    AppLogger.debug("Restarting the automatic backup");
                    ScanningService.startBackup(true);

                    // Clear the trigger
                    settings.setAutomaticBackupPaused(false);
                    activity.refreshPending = false;
                } else {
                    AppLogger.debug("Still paused the duplicated have not been verified");
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void nothing) {
        // Runs on the UI thread. Clearing the reference lets the next task start without
        // cancelling this one.
        activity.refreshTask = null;
        synchronized (activity) {
            if (cursorsLoaded) {
                // Now the preview of photos could be refreshed.
                MediaPreviewCursorAdapter adapter = (MediaPreviewCursorAdapter) activity.photosGrid.getAdapter();
                // changeCursor closes the previous cursor, and the adapter now owns this one, so
                // it is not closed here.
                adapter.changeCursor(photosCursor);
                adapter.notifyDataSetChanged();

                // Now the preview of Videos could be refreshed.
                adapter = (MediaPreviewCursorAdapter) activity.videosGrid.getAdapter();
                adapter.changeCursor(videosCursor);
                adapter.notifyDataSetChanged();

                // Refresh the music pod.
                if ((audiosCursor != null) && audiosCursor.moveToFirst()) {
                    activity.musicHasItems = true;
                    activity.bindMusicItem(activity.musicPod, audiosCursor);
                } else {
                    activity.musicHasItems = false;
                }
                // The music and files cursors are only read once to bind a single item, so they
                // are closed right after.
                CursorUtils.close(audiosCursor);
                audiosCursor = null;

                // Refresh the files pod.
                if ((mediaCursor != null) && mediaCursor.moveToFirst()) {
                    activity.filesHasItems = true;
                    activity.bindFileItem(activity.filePod, mediaCursor);
                } else {
                    activity.filesHasItems = false;
                }
                CursorUtils.close(mediaCursor);
                mediaCursor = null;
            }

            if (listsLoaded) {
                // Shows the cloud, local or empty content; a run that started a fetch through the first
                // flag does not count as a completed fetch.
                activity.showEmptyContentIfNeeded((backupWasPaused == false));
            }
        }
    }
}
