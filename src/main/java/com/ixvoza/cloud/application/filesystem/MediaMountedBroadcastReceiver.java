/*
 * Reacts to storage media broadcasts by cancelling uploads, restarting file scans and cleaning the
 * backup list. Any removal, unmount, bad removal or eject first posts a cancel request to
 * UploadService. A mount only raises a persisted pending-scan counter. Each MEDIA_SCANNER_FINISHED
 * lowers it, and a full rescan runs once it reaches zero with storage mounted. An unmount resets
 * the indexing flag, restarts scanning when external storage is still mounted, and drops backup
 * rows whose files may be gone.
 */
package com.ixvoza.cloud.application.filesystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.service.content.upload.UploadAction;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.FileSystemObserverService;

import java.util.ArrayList;
import java.util.List;

public class MediaMountedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.debug("Media intent received, action:" + intent.getAction());
        // Runs before the action-specific branches, so an unmount both cancels uploads and runs
        // the unmount handling below.
        cancelUploadsOnMediaRemoval(action);
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // Count the pending system media scan; ScanningService is started once it has finished
            // (see MEDIA_SCANNER_FINISHED section)
            SettingsStore preferences = CloudApplication.getInstance().getPreferences();
            preferences.adjustPendingScans(context, true);
        } else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            SettingsStore settingsStore = CloudApplication.getInstance().getPreferences();
            int pendingScans = settingsStore.getPendingScans(context);
            // A scanner-finished broadcast with no pending mount is ignored, so the counter never
            // goes below zero here.
            if( pendingScans != 0) {
                // The returned value is the updated count used in the check below.
                pendingScans = settingsStore.adjustPendingScans(context, false);
                // Example: two mounts raise the count to 2, and only the second scanner-finished
                // broadcast brings it to 0 and triggers the rescan.
                if (StoragePaths.isExternalStorageMounted() && pendingScans == 0) {
                    CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.FILE_BEING_SCANNED, null);
                    Intent serviceIntent = new Intent(context, ScanningService.class);
                    // Any running scan is stopped before a new RESCAN request is queued.
                    context.stopService(serviceIntent);
                    Intent i = new Intent(context, ScanningService.class);
                    i.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.RESCAN.ordinal());
                    context.startService(i);
                    if (FileSystemObserverService.hasClientConfig()) {
                        context.startService(new Intent(context, FileSystemObserverService.class));
                    }
                }
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            CloudApplication cloudApplication = CloudApplication.getInstance();
            SettingsStore preferences = cloudApplication.getPreferences();
            UiQueue uiQueue = cloudApplication.getUiQueue();
            // Cleared so indexing is treated as not done until a later COMPARISON run sets it
            // again.
            preferences.setIndexingDone(false);
            Intent serviceIntent = new Intent(context, ScanningService.class);
            context.stopService(serviceIntent);
            if (StoragePaths.isExternalStorageMounted()) {
                Intent i = new Intent(context, ScanningService.class);
                i.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.RESCAN.ordinal());
                context.startService(i);
                if (FileSystemObserverService.hasClientConfig()) {
                    context.startService(new Intent(context, FileSystemObserverService.class));
                }
            }
            uiQueue.postToUi(CloudEventType.SDCARD_UNMOUNT, null);

            // Remove files that are no longer available from the local database
            List<UploadState> exceptions = new ArrayList<>();
            exceptions.add(UploadState.IGNORED);
            exceptions.add(UploadState.TO_BE_DECIDED);
            // Every backup row is deleted except those in IGNORED or TO_BE_DECIDED state, so the
            // user's ignore decisions and undecided entries survive the unmount.
            BackupListDao.deleteExceptStatuses(CloudApplication.getInstance().getSessionManager().getWritableDatabase(), exceptions);
        }
    }

    /**
     * Request to cancel outstanding upload requests in case of media removal
     *
     * @param action - media action value
     */
    private void cancelUploadsOnMediaRemoval(String action) {
        // Case-insensitive match on the four removal-type actions; other actions, including
        // MEDIA_MOUNTED, cancel nothing.
        if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
            CloudApplication cloudApplication = CloudApplication.getInstance();
            Intent serviceIntent = new Intent(cloudApplication, UploadService.class);
            // UploadService reads the job from the "ServiceJob" extra as an UploadAction ordinal.
            serviceIntent.putExtra("ServiceJob", UploadAction.CANCEL_UPLOADS.ordinal());
            cloudApplication.startService(serviceIntent);
        }
    }
}
