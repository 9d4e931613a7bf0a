package com.ixvoza.cloud.ui.contextmenu;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;

/**
 * An async task that updates the upload statuses in the backup list, and waits for completion, before finishing the activity.
 */
class ClearUploadStatusTask extends AsyncTask<Void, Void, Void> {

    /**
     * Reference to the activity to be finished.
     */
    final SettingsConnectionsBackup backup;

    /**
     * Constructor.
     *
     * @param backup the activity to be finished
     */
    ClearUploadStatusTask(SettingsConnectionsBackup backup) {
        this.backup = backup;
    }

    /**
     * Background processing.
     *
     * @param params the call parameters
     * @return null
     */
    @Override
    protected Void doInBackground(final Void... params) {
        // Runs off the main thread so the database write does not block the UI.
        final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        // Updates backup list entries between the NOT_UPLOADED and IGNORED upload states.
        BackupListDao.updateStatus(db, UploadState.NOT_UPLOADED, UploadState.IGNORED);
        return null;
    }

    /**
     * Finish the activity on main thread.
     *
     * @param v the result
     */
    @Override
    protected void onPostExecute(final Void v) {
        // Called on the main thread only after doInBackground returns, so the activity closes
        // after the update completes.
        finishTask(v);
    }

    /**
     * Finish the activity on the main thread.
     *
     * @param v the result
     */
    protected void finishTask(final Void v) {
        backup.finish();
    }

}
