/*
 * Runs a single backup-list status update on a background thread, then starts the splash screen
 * from the activity on the main thread. doInBackground and onPostExecute delegate to
 * resetUploadStatus and openSplash, which ignore their arguments, so the splash opens only after
 * the update has returned.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.ui.intro.SplashActivity;

class ResetNotUploadedTask extends AsyncTask<Void, Void, Void>
{

    final BackupSelectionActivity activity;

    ResetNotUploadedTask(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    protected Void doInBackground(Void params[])
    {
        resetUploadStatus(params);
        return null;
    }

    protected void onPostExecute(Void aVoid)
    {
        openSplash(aVoid);
    }

    protected Void resetUploadStatus(Void params[])
    {
        CloudApplication app = CloudApplication.getInstance();
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        // The NOT_UPLOADED and IGNORED states are passed in the order updateStatus takes them (from, to).
        BackupListDao.updateStatus(db, UploadState.NOT_UPLOADED, UploadState.IGNORED);
        return null;
    }

    protected void openSplash(Void aVoid)
    {
        SplashActivity.startThrough(activity);
    }
}
