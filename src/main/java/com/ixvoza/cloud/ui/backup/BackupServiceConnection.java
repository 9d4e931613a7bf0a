/*
 * Receives the upload service binding for the activity. On connect it takes the service from the
 * binder and sets the bound flag only if a service came back; on disconnect it clears both.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.content.upload.UploadBinder;

class BackupServiceConnection
    implements ServiceConnection
{
    final BackupSelectionActivity activity;

    BackupServiceConnection(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        // The cast assumes the bound service returns an UploadBinder; any other binder throws
        // ClassCastException.
        UploadBinder binder = (UploadBinder)iBinder;
        activity.uploadService = binder.getService();
        if (activity.uploadService != null)
            activity.serviceBound = true;
    }

    public void onServiceDisconnected(ComponentName componentName)
    {
        activity.uploadService = null;
        activity.serviceBound = false;
    }
}
