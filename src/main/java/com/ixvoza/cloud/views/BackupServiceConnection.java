/*
 * Hands a bound upload service to a BackupStatusView: on connect it stores the service, marks the
 * view bound and refreshes it.
 */
package com.ixvoza.cloud.views;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.content.upload.UploadBinder;

class BackupServiceConnection implements ServiceConnection
{
    final BackupStatusView statusView;

    BackupServiceConnection(BackupStatusView statusView)
    {
        this.statusView = statusView;
    }

    @Override
    public void onServiceConnected( ComponentName className, IBinder binder )
    {
        // The bound service must return an UploadBinder; any other binder throws
        // ClassCastException here.
        UploadBinder uploadBinder = (UploadBinder)binder;
        statusView.service = uploadBinder.getService();
        statusView.bound = true;
        statusView.refresh();
    }

    @Override
    public void onServiceDisconnected( ComponentName arg0 )
    {
    }
}
