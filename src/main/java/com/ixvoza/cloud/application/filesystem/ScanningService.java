/*
 * Runs the scan, compare and auto-backup jobs one intent at a time on the IntentService worker
 * thread, selecting the job from a ScanType ordinal in the BACKGROUND_JOB extra. RESCAN indexes
 * media through MediaScanner and then queues a COMPARISON job. COMPARISON marks already-uploaded
 * entries as DONE, moves the rest out of NOT_CHECKED, and then queues an ascending auto-backup.
 * The auto-backup jobs collect eligible file paths and post an UPLOAD event. Preferences flags
 * such as comparison done, indexing done and backup allowed coordinate these steps and are
 * rechecked throughout, so disabling backup stops later stages. Network changes reported through
 * NetworkStateListener can also start a backup.
 */
package com.ixvoza.cloud.application.filesystem;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.service.network.state.DataEvent;
import com.ixvoza.cloud.service.network.state.NetworkStateListener;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanningService extends IntentService implements NetworkStateListener {

    /**
     * Static so it survives across service instances; null means no listener has been added yet,
     * so onCreate adds this listener only on the first creation in the process.
     */
    private static NetworkType currentNetwork = null;

    public ScanningService() {
        super(ScanningService.class.getSimpleName());
    }

    public void setAutoBackupEnabled(boolean enabled) {
        CloudApplication.getInstance().getPreferences().setBackupAllowedRun(enabled);
    }

    private static boolean isBackupEnabled() {
        return CloudApplication.getInstance().getPreferences().isBackupAllowedRun();
    }

    @Override
    public void onCreate() {
            super.onCreate();
        if (currentNetwork == null) {
            NetworkStateMonitor networkStateMonitor = CloudApplication.getInstance().getNetworkStateManager();
            networkStateMonitor.addListener(this);
            currentNetwork = networkStateMonitor.getNetworkType();
        }
    }

    /**
     * Maps the extra to a ScanType; a missing intent or extra gives NONE, and an ordinal past the
     * last constant also falls back to NONE, for example 99.
     */
    private ScanType getScanJob(Intent intent) {
        ScanType job = ScanType.NONE;
        if (intent != null) {
            int opt = intent.getIntExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.NONE.ordinal());
            job = opt < ScanType.values().length ? ScanType.values()[opt] : ScanType.NONE;
        }
        return job;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CloudApplication cloudApplication = CloudApplication.getInstance();
        SQLiteDatabase db = cloudApplication.getSessionManager().getWritableDatabase();
        SettingsStore preferences = cloudApplication.getPreferences();
        UiQueue uiQueue = cloudApplication.getUiQueue();
        ScanType scanType = getScanJob(intent);

        switch (scanType) {
            case FIRST_SCAN:
                // Allow backup to run from the first scan on
                setAutoBackupEnabled(true);
                preferences.setComparisonDone(false);
                preferences.setDeviceFolderDone(false);
                preferences.setIndexingDone(false);
                uiQueue.postToUi(CloudEventType.FILE_SCAN_NO_RESULTS_AVAILABLE, null);
                MediaScanner.scan(db);
                break;
            // Only one intent is handled at a time, so the queued COMPARISON job starts after this
            // scan returns.
            case RESCAN:
                if (isBackupEnabled()) {
                    preferences.setComparisonDone(false);
                    preferences.setIndexingDone(false);
                    uiQueue.postToUi(CloudEventType.FILE_SCAN_NO_RESULTS_AVAILABLE, null);
                    MediaScanner.scan(db);
                    // start comparison after indexing complete
                    Intent i = new Intent(cloudApplication, ScanningService.class);
                    i.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.COMPARISON.ordinal());
                    String deviceFolderName = "/" + cloudApplication.getContentManager().getDeviceFolderName();
                    i.putExtra(CloudEventType.DEVICE_FOLDER_NAME.toString(), deviceFolderName);
                    cloudApplication.startService(i);
                }
                break;
            // The device-folder flag is set before posting GET_DEVICE_FOLDER, so the request is
            // sent at most once until FIRST_SCAN clears it.
            case DOWNLOAD_DEVICE_FOLDER:
                if (isBackupEnabled() && !preferences.isDeviceFolderDone()) {
                    preferences.setDeviceFolderDone(true);
                    cloudApplication.getServiceQueue().postToService(CloudEventType.GET_DEVICE_FOLDER, null);
                }
                break;
            case COMPARISON:
                // The intent is non-null here, because getScanJob returns NONE for a null intent.
                String deviceFolderName = intent.getStringExtra(CloudEventType.DEVICE_FOLDER_NAME.toString());
                if (isBackupEnabled() && deviceFolderName != null && !preferences.isComparisonDone()) {
                    // Set before the work, so a second queued COMPARISON skips straight to the
                    // finishing block below.
                    preferences.setComparisonDone(true);
                    String comparisonFolder;
                    List<Long> idsAlreadyBackedUp;
                    // Compare against the last segment of the device folder path
                    int pos = deviceFolderName.lastIndexOf("/");
                    // Example: "/Phone/Backup" has its last slash at 6 and yields "/Backup", while
                    // "/Backup" has it at 0 and stays unchanged.
                    comparisonFolder = pos > 0 ? deviceFolderName.substring(pos) : deviceFolderName;
                    idsAlreadyBackedUp = findAlreadyBackedUpIds(db, comparisonFolder);
                    // The lookup loop stops early when backup is disabled, so a partial list must
                    // not be applied.
                    if (!isBackupEnabled()) {
                        break;
                    }
                    // All status changes below commit together, or none of them do if an exception
                    // is thrown.
                    db.beginTransaction();
                    try {
                        long backupSelectionSkippedTimeStamp = preferences.getBackupSelectionSkippedTimestamp();
                        // Rows matching the stored skip timestamp are moved from NOT_CHECKED to
                        // IGNORED before the other updates.
                        if(backupSelectionSkippedTimeStamp > 0) {
                            BackupListDao.updateStatusByTimestamp(db,
                                    UploadState.NOT_CHECKED,
                                    UploadState.IGNORED, backupSelectionSkippedTimeStamp, true);
                        }
                        List types = getEnabledNetworkTypes();
                        // First, update not-checked -> pending-upload for the enabled types
                        if (isNetworkSuitable() && preferences.isIndexingDone() && types != null && !types.isEmpty()) {
                            // Battery level OK (at least the minimum, or charging)
                            if (BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
                                // Passing false gives a plain threshold-or-charging check without
                                // touching receiver registration.
                                BackupListDao.updateStatusWithTypes(db, types, UploadState.NOT_CHECKED, UploadState.PENDING_UPLOAD);
                            }
                            else {
                                // If battery level is not met, update status for later pickup
                                BackupListDao.updateStatusWithTypes(db, types, UploadState.NOT_CHECKED, UploadState.NOT_UPLOADED);
                            }
                        }
                        // Any rows still NOT_CHECKED, such as disabled types or all rows when the
                        // network is unsuitable, become NOT_UPLOADED.
                        BackupListDao.updateStatus(db, UploadState.NOT_CHECKED, UploadState.NOT_UPLOADED);
                        if (idsAlreadyBackedUp.size() > 0) {
                            // Runs last, so rows found remotely end as DONE whatever status the
                            // earlier updates gave them.
                            BackupListDao.updateStatusByIds(db, idsAlreadyBackedUp, null, UploadState.DONE);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // Reached even when the comparison above was skipped, so indexing is marked done
                // and the skip timestamp cleared whenever backup is enabled.
                if (isBackupEnabled()) {
                    preferences.setIndexingDone(true);
                    preferences.setBackupSelectionSkippedTimestamp(0);
                    uiQueue.postToUi(CloudEventType.FILE_SCAN_FINISHED, null);
                    if (preferences.isBackupSettingsComplete() && !preferences.isAutomaticBackupPaused()) {
                        // Passing false queues AUTO_BACKUP_ASC.
                        startBackup(false);
                    }
                }
                break;

            case AUTO_BACKUP_ASC:
            case AUTO_BACKUP_DESC:
                if (isBackupEnabled()) {
                    // The list is null only when backup is disabled, which was checked just above.
                    ArrayList uploadList = getFilesToUpload(scanType, null);
                    List<String> pendingFiles = BackupListDao.getPendingUploadsFilePaths(db);
                    // if pendingFiles is not null -> add files to upload list, if pendingFiles is null then uploadList holds all the value
                    if (pendingFiles != null) {
                        uploadList.addAll(pendingFiles);
                    }
                    if (!uploadList.isEmpty()) {
                        Bundle data = new Bundle();
                        data.putStringArrayList(CloudEventType.UPLOAD_FILE_PATH.toString(), uploadList);
                        data.putBoolean(CloudEventType.UPLOAD_MANUAL.toString(), false);
                        cloudApplication.getServiceQueue().postToService(CloudEventType.UPLOAD, data);
                        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB07900, new String[]{"back-up-initiator", "auto"});
                    }
                }
                break;
        }
    }

    /*
     Compares the NOT_CHECKED files with the remote files of the given device folder and
     returns the ids of the entries which are already backed up.
    */
    private static List findAlreadyBackedUpIds(SQLiteDatabase db, String deviceFolderName) {
        Cursor c = null;
        List<Long> idsToSkip = new ArrayList<>();
        try {
            c = BackupListDao.queryNotChecked(db);
            if (c != null) {
                while (isBackupEnabled() && c.moveToNext()) {
                    String filename = c.getString(c.getColumnIndex(FileColumn.FILE_NAME.toString()));
                    long size = c.getLong(c.getColumnIndex(FileColumn.FILE_SIZE.toString()));

                    if (RemoteFileDao.existsFile(db, filename, deviceFolderName, size)) {
                        long idToSkip = c.getLong(c.getColumnIndex(FileColumn.ID.toString()));
                        idsToSkip.add(idToSkip);
                        AppLogger.debug("File has been already backed up: " + deviceFolderName + "/" + filename + ":" + size);
                    } else {
                        AppLogger.debug("File not backed up yet: " + deviceFolderName + "/" + filename + ":" + size);
                    }
                }
            }
        } finally {
            CursorUtils.close(c);
        }
        return idsToSkip;
    }

    /**
     * Returns null when backup is disabled, and an empty list when comparison, network, settings
     * or enabled types rule out uploading.
     */
    public static ArrayList getFilesToUpload(ScanType scanType, String path) {
        CloudApplication cloudApplication = CloudApplication.getInstance();
        SQLiteDatabase db = cloudApplication.getSessionManager().getWritableDatabase();
        SettingsStore preferences = cloudApplication.getPreferences();
        ArrayList uploadList = null;
        if (isBackupEnabled()) {
            uploadList = new ArrayList<>();
            if (preferences.isComparisonDone() && isNetworkSuitable() && preferences.isBackupSettingsComplete()) {
                List types = ScanningService.getEnabledNetworkTypes();
                if (types != null && !types.isEmpty()) {
                    Cursor c = null;
                    try {
                        // AUTO_BACKUP_DESC asks the query for descending order; every other type
                        // uses ascending.
                        c = BackupListDao.queryNotUploaded(db, types, path, scanType == ScanType.AUTO_BACKUP_DESC ? true: false);
                        if (c != null && c.getCount() > 0) {
                            if (BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
                                while (c.moveToNext()) {
                                    // Only files smaller than the value returned by
                                    // MediaScanner.getRemainingBytes() are queued; larger ones
                                    // stay in the table.
                                    if (c.getLong(c.getColumnIndex(FileColumn.FILE_SIZE.toString())) < MediaScanner.getRemainingBytes()) {
                                        uploadList.add(c.getString(c.getColumnIndex(FileColumn.FILE_PATH.toString())));
                                    }
                                }
                            } else {
                                // Nothing is queued on low battery; the UI is told, and a
                                // preference records that the user was notified.
                                cloudApplication.getUiQueue().postToUi(CloudEventType.BATTERY_LEVEL_LOW, null);
                                cloudApplication.getPreferences().setLowBatteryAlreadyNotified(true);
                            }
                        }
                    } finally {
                        CursorUtils.close(c);
                    }
                }
            }
        }
        return uploadList;
    }

    /**
     * Returns null when backup choice mode is 2; otherwise returns codes 0 to 3 for the image,
     * music, video and other-file preferences that are enabled, which may be an empty list.
     */
    public static List getEnabledNetworkTypes() {
        SettingsStore preferences = CloudApplication.getInstance().getPreferences();
        if (2 == preferences.getChoiceModeBackupId()) {
            return null;
        }
        List<Integer> enabledAutobackupTypes = new ArrayList();
        if (preferences.isAutobackupImageEnabled()) {
            enabledAutobackupTypes.add(Integer.valueOf(0));
        }
        if (preferences.isAutobackupMusicEnabled()) {
            enabledAutobackupTypes.add(Integer.valueOf(1));
        }
        if (preferences.isAutobackupVideoEnabled()) {
            enabledAutobackupTypes.add(Integer.valueOf(2));
        }
        if (preferences.isAutobackupOtherFileEnabled()) {
            enabledAutobackupTypes.add(Integer.valueOf(3));
        }
        return enabledAutobackupTypes;
    }

    /**
     * Roaming blocks backup unless roaming backup is allowed; Wi-Fi suits every choice mode but 2,
     * 3G and 4G suit only mode 0, and any other network type is unsuitable.
     */
    public static boolean isNetworkSuitable() {
        boolean isSuitable = false;
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        int chosenNetwork = settings.getChoiceModeBackupId();
        NetworkStateMonitor networkStateMonitor = app.getNetworkStateManager();
        if (!networkStateMonitor.isRoaming() || settings.isAllowBackupInRoaming()) {
            NetworkType networkType = networkStateMonitor.getNetworkType();
            switch (networkType) {
                case WIFI:
                    isSuitable = chosenNetwork != 2;
                    break;
                case FASTER_4G:
                case FAST_3G:
                    // Example: choice mode 1 on FAST_3G gives false.
                    isSuitable = chosenNetwork == 0;
                    break;
            }
        }
        return isSuitable;
    }

    @Override
    public synchronized void onNetworkStateChanged(NetworkType networkType, DataEvent dataEvent, boolean connected) {
        AppLogger.warn("ScanningService: Network state change. Current network condition: " + currentNetwork + ". New network condition: " + networkType);
        if (connected && currentNetwork != networkType && isNetworkSuitable() && CloudApplication.getInstance().getPreferences().isBackupSettingsComplete()) {
            ScanningService.startBackup(false);
        }
        currentNetwork = networkType;
    }

    /**
     * True queues AUTO_BACKUP_DESC and false queues AUTO_BACKUP_ASC.
     */
    public static void startBackup(boolean sortOrder) {
        CloudApplication cloudApplication = CloudApplication.getInstance();
        SQLiteDatabase readableDatabase = cloudApplication.getSessionManager().getReadableDatabase();
        AppLogger.warn("# uploads ongoing: " + FileUploadTable.countFileUploads(readableDatabase, false));
        Intent intent = new Intent(cloudApplication, ScanningService.class);
        if(sortOrder) {
            intent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.AUTO_BACKUP_DESC.ordinal());
        }
        else {
            intent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.AUTO_BACKUP_ASC.ordinal());
        }
        cloudApplication.startService(intent);
    }
}
