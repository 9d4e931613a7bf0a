/*
 * Queries files that are neither uploaded nor ignored on a background thread and stores the cursor
 * on the activity while holding the activity's lock. Like the other loaders, it cancels a previous
 * load when constructed, registers itself in onPreExecute and clears the registration when it
 * completes or is cancelled. For selections opened from a playlist, the selection is rebuilt from
 * the new cursor inside the same locked block.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.utils.CursorUtils;

class BackupSelectionLoadTask extends AsyncTask<Void, Void, Void>
{
    final BackupSelectionActivity activity;
    // The cursor this load assigned to the activity, if any.
    private Cursor loadedCursor;

    public BackupSelectionLoadTask(BackupSelectionActivity activity)
    {
        this.activity = activity;
        if (activity.loadTask != null)
            activity.loadTask.cancel(true);
    }

    protected void onPreExecute()
    {
        activity.loadTask = this;
        // The selected size is reset before the query, so any size added by
        // loadSelectionFromCursor starts from zero.
        activity.selectedSize = 0L;
    }

    protected void onCancelled()
    {
        if (activity.loadTask == this)
            activity.loadTask = null;
        synchronized(activity)
        {
            // This load's cursor never reached the adapter, so it is closed even when a newer
            // load has replaced it.
            CursorUtils.close(loadedCursor);
        }
    }

    protected Void doInBackground(Void params[])
    {
        CloudApplication app = CloudApplication.getInstance();
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        synchronized(activity)
        {
            // Assigning the cursor and loading the selection share one lock, so code that
            // synchronizes on the activity sees both together.
            activity.cursor = BackupListDao.queryNotUploadedOrIgnored(db);
            loadedCursor = activity.cursor;
            if (activity.isFromPlaylist())
                activity.loadSelectionFromCursor(activity.cursor);
        }
        return null;
    }

    protected void onPostExecute(Void result)
    {
        activity.loadTask = null;
        synchronized(activity)
        {
            activity.isAllSelected();
        }
    }
}
