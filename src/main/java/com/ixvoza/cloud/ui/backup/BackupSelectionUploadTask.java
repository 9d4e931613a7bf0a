/*
 * Splits the rows of the selection adapter's cursor into checked paths to upload and unchecked
 * paths, then posts a manual upload of the checked paths to the application's service queue. Sizes
 * of checked rows are gathered into transfer stats and sent as an analytics event. In the intro
 * flow, unchecked paths are marked IGNORED in the database, and after the upload is posted the
 * splash screen starts and two setup preferences are updated. startUpload then clears the
 * activity's selection and finishes the activity.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.transfer.TransferStats;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class BackupSelectionUploadTask extends AsyncTask<Void,Void,List>
{
    final BackupSelectionActivity activity;

    BackupSelectionUploadTask(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    protected List doInBackground(Void params[])
    {
        List itemsForUpload = new ArrayList();
        List ignoredItems = new ArrayList();
        // With no adapter, no stats are sent and nothing is written, but an empty list is still
        // posted for upload and the activity still finishes.
        if (activity.adapter != null)
        {
            Cursor cursor = activity.adapter.getCursor();
            TransferStats stats = new TransferStats();
            // Each row goes into exactly one of the two lists, decided by whether its ID is
            // checked.
            for (int i = 0; i < cursor.getCount(); i++)
                if (cursor.moveToPosition(i))
                {
                    long itemId = cursor.getInt(FileColumn.ID.ordinal());
                    String filePath = cursor.getString(FileColumn.FILE_PATH.ordinal());
                    int fileType = cursor.getInt(FileColumn.FILE_TYPE.ordinal());
                    long fileSize = cursor.getLong(FileColumn.FILE_SIZE.ordinal());
                    if (activity.checkedItemIds.contains(Long.valueOf(itemId)))
                    {
                        itemsForUpload.add(filePath);
                        stats.addToCategory(fileType, fileSize);
                    } else
                    {
                        ignoredItems.add(filePath);
                    }
                }

            HashMap values = new HashMap();
            stats.putUploadStats(values);
            AnalyticsUtils.sendEvent(AnalyticsEvent.MOB06500, values);
            if (activity.partOfIntro)
            {
                CloudApplication app = CloudApplication.getInstance();
                SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
                // Only the intro flow marks unchecked rows IGNORED; outside it, unchecked rows
                // keep their current state.
                BackupListDao.updateStatusByPaths(db, ignoredItems, UploadState.IGNORED);
            }
        }
        return itemsForUpload;
    }

    protected void onPostExecute(List result)
    {
        startUpload(result);
    }

    protected void startUpload(List itemsForUpload)
    {
        CloudApplication app = CloudApplication.getInstance();
        Bundle data = new Bundle();
        // The result is copied into a new ArrayList because putStringArrayList takes an ArrayList
        // and the task result is typed as List.
        data.putStringArrayList(CloudEventType.UPLOAD_FILE_PATH.toString(), new ArrayList(itemsForUpload));
        data.putBoolean(CloudEventType.UPLOAD_MANUAL.toString(), true);
        app.getServiceQueue().postToService(CloudEventType.UPLOAD, data);
        // In the intro flow the splash screen is started, and the preferences are set so the
        // automatic upload setup is no longer shown and backup settings count as complete.
        if (activity.partOfIntro)
        {
            SplashActivity.startThrough(activity);
            SettingsStore setting = activity.getAppState();
            setting.setShowAutomaticUploadSetup(false);
            setting.setBackupSettingsComplete(true);
        }
        activity.clearSelection();
        activity.finish();
    }
}
