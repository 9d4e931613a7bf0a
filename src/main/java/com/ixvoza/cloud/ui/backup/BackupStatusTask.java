/*
 * Works out what the backup screen shows for the user ID passed as the first parameter. If the
 * upload service reports an unfinished upload with a current file, it records whether that upload
 * is manual or automatic and returns without a cursor. Otherwise it queries not-uploaded files. If
 * any exist, it sums the grouped sizes and picks NO_SPACE or READY_TO_UPLOAD; if none exist, it
 * switches to the remote-files cursor and the photo totals and reports SYNCED. onPostExecute hands
 * the cursor, the state and the byte figures to the activity, then either refreshes or hides the
 * quota view.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.filesystem.FileTypeInfo;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.upload.UploadProgress;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.views.CloudSpaceView;

class BackupStatusTask extends AsyncTask<Integer, Object, Void>
{
    final BackupActivity activity;
    /**
     * Held by this task until onPostExecute hands it to the activity; onCancelled closes it
     * instead.
     */
    private Cursor cursor = null;
    private long totalBytes;
    private long usedBytes;
    private BackupState uploadStatus;

    public BackupStatusTask(BackupActivity activity)
    {
        this.activity = activity;
        // A previous status load is cancelled so that only the newest result reaches the screen.
        if (activity.latestItemsLoader != null)
            activity.latestItemsLoader.cancel(true);
    }

    @Override
    protected void onPreExecute()
    {
        activity.latestItemsLoader = this;
    }

    @Override
    protected void onCancelled()
    {
        activity.latestItemsLoader = null;
        CursorUtils.close(cursor);
    }

    @Override
    protected Void doInBackground(Integer... params)
    {
        // execute must be given at least one argument, or this index throws; a null ID becomes the
        // string "null".
        Integer userId = params[0];
        String userIdStr = String.valueOf(userId);
        CloudApplication app = CloudApplication.getInstance();
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        if (activity.uploadService != null && activity.uploadService.getUploadProgress() != null)
        {
            UploadProgress uploadProgress = activity.uploadService.getUploadProgress();
            AppLogger.warn("## BackupActivity doInBackGround: " + uploadProgress + " isfinished: " + uploadProgress.isFinished());
            // The early return needs a positive total, an unfinished upload and a current file; if
            // any of these is missing, the code goes on to the database queries.
            if (uploadProgress == null || uploadProgress.isFinished() || uploadProgress.getTotalCount() <= 0)
            {
            } else {
                // uploadMode is set from the pending automatic upload count even when the code
                // then falls through because there is no current file.
                activity.uploadMode = FileUploadTable.countPendingAutoUploads(db);
                UploadEntry uploadEntry = uploadProgress.getCurrentFile();
                if (uploadEntry != null)
                {
                    if (uploadEntry.isManual())
                    {
                        uploadStatus = BackupState.UPLOADING_MANUALLY;
                    } else {
                        uploadStatus = BackupState.UPLOADING_AUTO;
                    }
                    return null;
                }
            }
        }

        CursorUtils.close(cursor);
        SettingsStore setting = app.getPreferences();
        // When the stored choice mode equals 2, both the query and the grouped sizes take the
        // last-checked timestamp, so the two agree on which files count.
        if (setting.getChoiceModeBackupId() == 2)
        {
            cursor = BackupListDao.queryNotUploaded(db, null, userIdStr, null, setting.getBackupSelectionLastCheckedTimestamp());
        } else
        {
            cursor = BackupListDao.queryNotUploaded(db, null, userIdStr, null);
        }

        if (cursor != null && cursor.getCount() != 0)
        {
            FileTypeInfo selectedFiles[];
            if (setting.getChoiceModeBackupId() == 2)
                selectedFiles = BackupListDao.getGroupedSizes(db, setting.getBackupSelectionLastCheckedTimestamp());
            else
                selectedFiles = BackupListDao.getGroupedSizes(db);

            if (selectedFiles != null)
            {
                FileTypeInfo infos[] = selectedFiles;
                int length = infos.length;
                for (int index = 0; index < length; index++)
                {
                    FileTypeInfo fileTypeInfo = infos[index];
                    if (fileTypeInfo != null)
                    {
                        // Each non-null group adds its size to usedBytes and its count to
                        // totalBytes, e.g. groups of (size 10, count 2) and (size 5, count 1) give
                        // usedBytes 15 and totalBytes 3.
                        usedBytes += fileTypeInfo.getSize();
                        totalBytes += fileTypeInfo.getCount();
                    }
                }

            }
            // The isStorageFull case maps to NO_SPACE, and onPostExecute then hides the quota
            // view.
            if (activity.isStorageFull())
            {
                uploadStatus = BackupState.NO_SPACE;
            } else
            {
                uploadStatus = BackupState.READY_TO_UPLOAD;
            }
        } else
        {
            // The empty not-uploaded cursor is closed before the field is reused, so it is not
            // leaked.
            CursorUtils.close(cursor);
            cursor = RemoteFileDao.queryFilesByMimeTypes(db, null, false, userIdStr);
            // Element 0 of the totals goes to usedBytes and element 1 to totalBytes.
            Long summary[] = RemoteFileDao.getPhotoGroupTotals(db);
            if (summary != null)
            {
                totalBytes = summary[1].longValue();
                usedBytes = summary[0].longValue();
            }
            uploadStatus = BackupState.SYNCED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param)
    {
        activity.latestItemsLoader = null;
        // The activity's lock is held while the results are shown and the quota is updated.
        synchronized(activity)
        {
            activity.showItems(cursor, uploadStatus, totalBytes, usedBytes);
            if (uploadStatus != BackupState.NO_SPACE)
            {
                activity.updateQuota();
            } else
            {
                CloudSpaceView view = (CloudSpaceView)activity.findViewById(R.id.account_quota_status_view);
                view.setVisibility(View.GONE);
            }
        }
    }
}
