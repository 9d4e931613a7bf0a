/*
 * Takes the upload service from its binder once binding completes and stores it on BackupActivity.
 * Only when it is non-null are the bound flag set and BackupStatusTask run with the grid column
 * count. A disconnect leaves the stored service and flag untouched.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.content.upload.UploadBinder;

class UploadServiceConnection implements ServiceConnection {
    final BackupActivity activity;

    UploadServiceConnection(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
        // The cast holds only when the bound service returns an UploadBinder; any other binder
        // throws ClassCastException here.
        final UploadBinder binder = (UploadBinder)service;
        activity.uploadService = binder.getService();
        if (activity.uploadService != null) {
            activity.uploadServiceBound = true;
            new BackupStatusTask(activity).execute(activity.computeGridColumns());
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }
}
