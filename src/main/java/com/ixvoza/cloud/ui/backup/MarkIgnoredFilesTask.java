/*
 * Marks files IGNORED in the database on a background thread. It passes the DAO both the path list
 * given at construction and the ID list from BackupSelectionActivity.getItems. The update runs
 * when that ID list is null or non-empty and is skipped only when it is empty.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;

import java.util.List;

class MarkIgnoredFilesTask extends AsyncTask<Void, Void, Void>
{
    final BackupSelectionActivity activity;
    final List ignoredPaths;

    MarkIgnoredFilesTask(BackupSelectionActivity activity, List ignoredPaths)
    {
        this.activity = activity;
        this.ignoredPaths = ignoredPaths;
    }

    protected Void doInBackground(Void params[])
    {
        List ignoredIds = BackupSelectionActivity.getItems();
        if (ignoredIds == null || !ignoredIds.isEmpty())
        {
            CloudApplication app = CloudApplication.getInstance();
            SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
            BackupListDao.updateStatusByIds(db, ignoredPaths, ignoredIds, UploadState.IGNORED);
        }
        return null;
    }
}
