/*
 * Loads media items on a background thread, records every item ID in the activity's allFiles list,
 * and hands the cursor to the activity. Construction cancels any load already registered on the
 * activity, onPreExecute registers this task, and both completion paths clear the registration.
 * After binding, a saved list scroll state is restored once and then dropped.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;

class BackupHistoryLoadTask extends AsyncTask<Void, Void, Void>
{
    final BackupHistoryActivity activity;
    private Cursor cursor;

    public BackupHistoryLoadTask(BackupHistoryActivity activity)
    {
        cursor = null;
        this.activity = activity;
        // A previous load that is still running is cancelled here. Its onCancelled then closes its
        // own cursor instead of binding it.
        if (activity.loadTask != null)
            activity.loadTask.cancel(true);
    }

    protected void onPreExecute()
    {
        activity.loadTask = this;
    }

    protected void onCancelled()
    {
        CursorUtils.close(cursor);
        // Clears the registration only if no newer task has already replaced this one.
        if (activity.loadTask == this)
            activity.loadTask = null;
    }

    protected Void doInBackground(Void[] params)
    {
        CloudApplication app = CloudApplication.getInstance();
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        cursor = RemoteFileDao.queryFilesByMimeTypes(db, null, false, null);
        if (cursor != null && cursor.moveToFirst())
        {
            // allFiles is replaced only when the cursor has at least one row, so an empty result
            // leaves the previous list in place.
            activity.allFiles = new ArrayList();
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                long fileId = cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString()));
                activity.allFiles.add(Long.valueOf(fileId));
            }

        }
        return null;
    }

    protected void onPostExecute(Void result)
    {
        activity.loadTask = null;
        // The cursor is handed over even when the query returned null.
        activity.bindCursor(cursor);
        if (activity.listState != null)
        {
            // The saved state is applied after binding, so the positions it refers to exist in the
            // list.
            activity.historyListView.onRestoreInstanceState(activity.listState);
            activity.listState = null;
        }
    }

}
