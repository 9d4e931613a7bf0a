/*
 * Runs the backup upload pipeline as an Android service, driven by intents whose "ServiceJob"
 * extra holds an UploadAction ordinal and by listener callbacks. Work runs on one small executor:
 * ChecksumTask hashes pending rows, onUploadCountChanged then submits a ContentQueryTask, and
 * onUploadStateChanged submits ContentUploadTask instances or counts the file as skipped.
 * Progress, in-flight file ids, the last network type and the bound flag are static, so they
 * outlive a single service instance in the process. Running flags block duplicate checksum or
 * content-check tasks until their callbacks or shutdownThreads clear them. A batch ends in
 * finishUpload, reached from onFileSkipped or onFileUploadError.
 */
package com.ixvoza.cloud.service.content.upload;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.application.database.FileUploadState;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.model.UploadSummary;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.ContentListener;
import com.ixvoza.cloud.service.content.BridatoContentImplementation;
import com.ixvoza.cloud.service.network.state.DataEvent;
import com.ixvoza.cloud.service.network.state.NetworkStateListener;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.ui.backup.notification.BackupNotifier;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadService extends Service implements UploadListener, NetworkStateListener
{
    /**
     * Holds at most 4 threads plus 1 queued task; shutdownThreads replaces it rather than reusing
     * it.
     */
    private ThreadPoolExecutor executor;
    private BackupNotifier backupNotifier;
    /**
     * Static, so a new service instance sees the same batch; null until UPLOAD_FILES or
     * resumeUploads creates it.
     */
    private static UploadProgress uploadProgress;

    /**
     * Checksummed files not yet finished: raised by onUploadCountChanged, lowered by 1 per
     * finished file, never below 0, and reset on cancel or finish.
     */
    private int pendingCount;

    /**
     * Static; finishUpload stops the service only while this is false.
     */
    private static boolean bound;

    /**
     * Raw list of file ids seen in onFileProgress and not yet finished; resumeUploads passes it to
     * the upload table.
     */
    private static ArrayList uploadingIds;

    private final CloudApplication application = CloudApplication.getInstance();

    /**
     * True from submitting a ChecksumTask until onUploadCountChanged or shutdownThreads;
     * contentChecksRunning works the same way until onUploadsStarted.
     */
    private boolean checksumsRunning = false;
    private boolean contentChecksRunning = false;
    /**
     * The last network type acted on; onNetworkStateChanged ignores reports of the same type.
     */
    private static NetworkType networkCondition;


    @Override
    public void onCreate()
    {
        super.onCreate();
        contentService = new BridatoContentImplementation();
        // Core 1, max 4, no keep-alive for extra threads, queue of 1: the first task starts the
        // core thread, the second waits in the queue, tasks three to five each add a thread, and a
        // sixth is rejected while all of them are busy.
        executor = new ThreadPoolExecutor(1, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));

        // Each instance listens until it is destroyed. networkCondition is static, so it is read
        // once per process, not again each time the service is recreated.
        NetworkStateMonitor networkStateMonitor = CloudApplication.getInstance().getNetworkStateManager();
        networkStateMonitor.addListener(this);
        if (networkCondition == null)
        {
            networkCondition = networkStateMonitor.getNetworkType();
        }
    }

    @Override
    public void onDestroy()
    {
        // After this, network changes no longer reach this destroyed instance.
        application.getNetworkStateManager().removeListener(this);
        super.onDestroy();
    }


    /**
     * Synchronized like the other state-changing methods. START_STICKY makes the system restart a
     * killed service with a null intent, which is handled as a resume.
     */
    @Override
    public final synchronized int onStartCommand(Intent intent, int flags, int startId)
    {

        if (intent == null)
        {
            AppLogger.verbose("UploadService: Service resumed after being killed. Resuming uploads.");
            resumeUploads();

        }
        else
        {
            int action = intent.getIntExtra("ServiceJob", -1);
            // A missing extra gives -1 and is ignored; any other value must be a valid
            // UploadAction ordinal, or indexing values() throws.
            if (action > -1)
            {
                UploadAction command = UploadAction.values()[action];
                AppLogger.verbose("UploadService: Command received: " + command);
                switch (command)
                {

                    case UPLOAD_FILES:
                        // A running batch keeps its progress object and its finished flag;
                        // restoreUploads then refreshes the counts from the table.
                        if (uploadProgress == null || uploadProgress.isFinished())
                        {
                            uploadProgress = new UploadProgress();
                        }
                        if (uploadingIds == null)
                        {
                            uploadingIds = new ArrayList();
                        }
                        // Clearing this flag lets onUploadsFinished act again for the new work.
                        application.getPreferences().setLowBatteryAlreadyNotified(false);
                        restoreUploads();
                        startChecksums();
                        break;
                    case LOGOUT:
                        logout();
                        break;
                    case RESUME_UPLOADS:
                        resumeUploads();
                        break;
                    case PAUSE_UPLOADS:
                        // Shows reason 2, then interrupts the tasks; no table rows are changed,
                        // unlike with CANCEL_UPLOADS.
                        showNotification(2);
                        shutdownThreads();
                        break;
                    case CANCEL_UPLOADS:
                        // markAsIgnored defaults to true when the extra is missing.
                        cancelUploads(intent.getBooleanExtra("KEY_CANCEL_AND_IGNORE", true));
                        break;
                    default:

                }
            }
        }

        return START_STICKY;
    }

    /**
     * Overwrites the progress counters with the table's summary. uploadProgress must already
     * exist, and a null summary leaves the counters as they were.
     */
    private synchronized void restoreUploads()
    {
        SQLiteDatabase database = application.getSessionManager().getReadableDatabase();
        UploadSummary uploadSummary = FileUploadTable.getUploadProgress(database, false);
        if (uploadSummary != null)
        {
            AppLogger.verbose("UploadService: Restore uploads: " + uploadSummary);
            uploadProgress.setTotalCount(uploadSummary.getCountTotal());
            uploadProgress.setTotalSize(uploadSummary.getSizeTotal());
            uploadProgress.setDoneCount(uploadSummary.getCountDone());
            uploadProgress.setDoneSize(uploadSummary.getSizeDone());
            uploadProgress.setProgressSize(uploadSummary.getProgress());
        }
    }

    private boolean isLoggedIn()
    {
        return application.getPreferences().getRegistrationState() == LoginState.LOGGED_IN;
    }

    private ContentListener contentService = null;

    /**
     * Returns at once without a transfer-allowed network, leaving checksumsRunning as it was.
     * Otherwise it submits at most one ChecksumTask at a time, and only when logged in and the
     * executor is not shut down.
     */
    private synchronized void startChecksums()
    {
        if (!CloudApplication.getInstance().getNetworkStateManager().isTransferAllowed(application))
        {
            AppLogger.debug("UploadService: network condition does not allow checksums");
            return;
        }

        AppLogger.debug("UploadService: Attempt checksums calculation. ");
        AppLogger.verbose("UploadService: Is logged in?:" + isLoggedIn() + ". Current number of content available for upload: " + pendingCount);
        if (!checksumsRunning && isLoggedIn() && !executor.isShutdown())
        {
            AppLogger.debug("UploadService: Starting checksums.");
            checksumsRunning = true;
            submitTask(new ChecksumTask(this));
        }
    }

    /**
     * Same gating as startChecksums, for a single ContentQueryTask guarded by
     * contentChecksRunning.
     */
    private synchronized void startContentChecks()
    {
        if (!CloudApplication.getInstance().getNetworkStateManager().isTransferAllowed(application))
        {
            AppLogger.debug("UploadService: network condition does not allow content checks");
            return;
        }

        AppLogger.debug("UploadService: Attempt content checks.");
        AppLogger.verbose("UploadService: Is logged in?:" + isLoggedIn() + ". Current number of content available for upload: " + pendingCount);
        if (!contentChecksRunning && isLoggedIn() && !executor.isShutdown())
        {
            AppLogger.debug("UploadService: Starting content checks.");
            contentChecksRunning = true;
            submitCallable(new ContentQueryTask(contentService, this));
        }
    }

    private synchronized void startContentUploads()
    {
        if (!CloudApplication.getInstance().getNetworkStateManager().isTransferAllowed(application))
        {
            AppLogger.debug("UploadService: network condition does not allow content upload");
            return;
        }

        AppLogger.debug("UploadService: Attempt content upload.");
        AppLogger.verbose("UploadService: Is logged in?:" + isLoggedIn() + ". Current number of content available for upload: " + pendingCount);
        // With four or fewer checksummed files waiting, another checksum pass is requested;
        // startChecksums ignores this if one is already running.
        if (pendingCount <= 4)
        {
            startChecksums();
        }
        if (isLoggedIn())
        {
            // fill the executor up to four running or queued tasks
            int uploadsToStart = 4 - (executor.getPoolSize() + executor.getQueue().size());
            AppLogger.debug("UploadService: Starting " + uploadsToStart + " uploads.");
            if (uploadsToStart > 0)
            {
                for (int i = 0; i < uploadsToStart; i++)
                {
                    if (! executor.isShutdown())
                    {
                        AppLogger.debug("UploadService: Starting content upload.");
                        submitCallable(new ContentUploadTask(contentService, this));
                    }
                }
            }
        }
    }

    /**
     * May return null before any batch has been created in this process.
     */
    public UploadProgress getUploadProgress()
    {
        return uploadProgress;
    }

    /**
     * onFileSkipped(null) ends the batch through finishUpload when progress exists, so the table
     * is cleared and UPLOAD_SUCCESSFUL is posted before UPLOAD_CANCELLED.
     */
    private void cancelUploads(boolean markAsIgnored)
    {
        AppLogger.verbose("UploadService: Canceling uploads.");
        SQLiteDatabase database = application.getSessionManager().getWritableDatabase();

        FileUploadTable.cancelPendingUploads(database, markAsIgnored);
        onFileSkipped(null);
        application.getUiQueue().postToUi(CloudEventType.UPLOAD_CANCELLED, null);
        // reset pending upload counter
        pendingCount = 0;

        // Interrupts any tasks still running, such as a ChecksumTask in its pause.
        shutdownThreads();
    }

    private void shutdownThreads()
    {
        AppLogger.verbose("UploadService: Shuting down running threads.");
        if (executor != null)
        {
            // shutdownNow interrupts running tasks and drops queued ones; the new executor lets
            // later start calls submit again, since they refuse to submit to a shut-down executor.
            executor.shutdownNow();
            executor = new ThreadPoolExecutor(1, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        }
        // Cleared so the next start call can submit fresh tasks right away.
        checksumsRunning = false;
        contentChecksRunning = false;
        // Only an existing list is replaced, so a null list stays null until a command creates it.
        if(uploadingIds != null)
        {
            uploadingIds = new ArrayList();
        }
    }

    /**
     * Also the path after a sticky restart, where the static progress may be null in a new process
     * and is rebuilt from the table first.
     */
    private void resumeUploads()
    {
        AppLogger.verbose("UploadService: Resuming uploads.");

        if (uploadProgress == null)
        {
            uploadProgress = new UploadProgress();
            restoreUploads();
        }

        if (uploadingIds == null)
        {
            uploadingIds = new ArrayList();
        }

        SQLiteDatabase database = application.getSessionManager().getWritableDatabase();

        AppLogger.verbose("UploadService: file being uploaded during resume: " + uploadingIds.toString());

        CloudApplication.getInstance().getPreferences().setLowBatteryAlreadyNotified(false);
        // Passes the ids that were mid-upload so the table can adjust their status before the
        // stages restart.
        FileUploadTable.updateStatusesOnResume(database, uploadingIds);
        // Each stage checks network and login itself, so some of these calls may do nothing.
        startChecksums();
        startContentChecks();
        startContentUploads();
    }


    /**
     * Without an allowed network, or when logged out, shows status 3 with zero counts. When logged
     * in without a progress object, shows nothing. Otherwise shows the given reason with done
     * count, progress size, totals, and the current file name, or an empty string.
     */
    private void showNotification(int reason)
    {

        if (backupNotifier == null)
        {
            backupNotifier = new BackupNotifier(this);
        }
        NetworkStateMonitor nsm = application.getNetworkStateManager();
        if (! nsm.isTransferAllowed(application.getApplicationContext()))
        {
            backupNotifier.updateStatus(3, 0, 0, 0, 0, null);
        }
        else if (isLoggedIn())
        {
            if (uploadProgress != null)
            {
                UploadEntry currentFile = uploadProgress.getCurrentFile();
                final String path = currentFile == null ? "" : currentFile.getFileName();
                backupNotifier.updateStatus(reason, uploadProgress.getDoneCount(), uploadProgress.getProgressSize(), uploadProgress.getTotalCount(), uploadProgress.getTotalSize(), path);
            }
        }
        else
        {
            backupNotifier.updateStatus(3, 0, 0, 0, 0, null);
        }

    }

    private void logout()
    {
        // Cancels and marks the files ignored, then clears bound before stopping.
        cancelUploads(true);
        showNotification(3);
        bound = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // While bound, finishUpload leaves the service running.
        bound = true;
        showNotification(3);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }

    public static boolean isServiceRunning(Context context)
    {
        // Matches this service by canonical class name among the services ActivityManager reports
        // as running.
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (UploadService.class.getCanonicalName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Created with the service instance; every bind returns this same binder.
     */
    private IBinder binder = new UploadBinder(this);


    /**
     * Requires uploadProgress. Reads the done counts for the analytics event, then marks the batch
     * finished, so the next UPLOAD_FILES creates a new UploadProgress. It also deletes every
     * upload row, may start a new scan when the battery level is OK, and stops the service unless
     * a client is bound.
     */
    private void finishUpload()
    {
        AppLogger.verbose("UploadService: Finish upload.");
        long fileCount = uploadProgress.getDoneCount();
        long fileSize = uploadProgress.getDoneSize();
        pendingCount = 0;
        uploadProgress.setFinished(true);
        AppLogger.warn("## UploadService: progress: " + uploadProgress + " isfinished: " + uploadProgress.isFinished());
        SQLiteDatabase database = application.getSessionManager().getWritableDatabase();
        FileUploadTable.deleteAllFileUploads(database);
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06610,
                new String[]{"backup-volume files", String.valueOf(fileCount),
                        "backup-volume bytes", String.valueOf(fileSize)});
        application.getUiQueue().postToUi(CloudEventType.UPLOAD_SUCCESSFUL, null);
        showNotification(3);

        if (BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false))
        {
            ScanningService.startBackup(false);
        }

        if (!bound)
        {
            stopSelf();
        }
    }


    private void submitTask(Runnable task)
    {
        try
        {
            // ThreadPoolExecutor also rejects a task when 4 threads are busy and the queue is
            // full; the task is then dropped with only a log entry.
            executor.submit(task);
        }
        catch (RejectedExecutionException e)
        {
            AppLogger.verbose("UploadService: Task added after executor being shutdown: " + e);
        }
    }

    private void submitCallable(Callable task)
    {
        try
        {
            // Same rejection handling as submitTask, for tasks that return a value.
            executor.submit(task);
        }
        catch (RejectedExecutionException e)
        {
            AppLogger.verbose("UploadService: Task added after executor being shutdown: " + e);
        }
    }

    @Override
    public void onFileUploaded(UploadEntry file)
    {
        AppLogger.verbose("UploadService: Upload started:" + file);
        // Adopts the file as the current one only while the held entry has no file name, so later
        // calls in a batch keep the first file; manual files get reason 0 and automatic ones
        // reason 4.
        if (uploadProgress != null)
        {
            UploadEntry currentFile = uploadProgress.getCurrentFile();
            if (currentFile.getFileName() == null)
            {
                uploadProgress.setCurrentFile(file);
                if (uploadProgress.getCurrentFile().isManual())
                {
                    showNotification(0);
                }
                else
                {
                    showNotification(4);
                }
            }
        }

        application.getUiQueue().postToUi(CloudEventType.UPLOAD_PROGRESS_FILES_CHANGED, null);
    }

    @Override
    public void onUploadCountChanged(int number)
    {
        // Cleared first so the startChecksums call below can submit again.
        checksumsRunning = false;
        // 0 comes from an empty, fully failed or aborted pass: if rows are still pending, another
        // pass starts; otherwise the counters are reloaded from the table.
        if (number == 0)
        {
            SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            List<UploadEntry> uploadEntries = FileUploadTable.getFileUploadsByStatus(database, FileUploadState.CHECKSUM_CALCULATION_PENDING, String.valueOf(15));
            if (uploadEntries.size() > 0)
            {
                startChecksums();
            }
            else
            {
                restoreUploads();
                application.getUiQueue().postToUi(CloudEventType.UPLOAD_PROGRESS_FILES_CHANGED, null);

            }
        }
        else
        {
            // For example, 15 hashed files raise pendingCount by 15 and start a content check.
            updateUploadCounter(number);
            startContentChecks();
        }
    }

    @Override
    public void onUploadStateChanged(boolean isNew, boolean isStreaming, long fileId, long fileSize)
    {
        AppLogger.verbose("UploadService: Content check succeeded. File: " + fileId);
        if (isNew || isStreaming)
        {
            startContentUploads();
        }
        // skip upload
        else
        {
            // Files that are neither new nor streaming need no upload: an entry with offset equal
            // to size goes through onFileSkipped and counts as done, so a 2048-byte file adds 2048
            // to done size and 1 to done count.
            UploadEntry uploadEntry = new UploadEntry(null);
            uploadEntry.setFileId(fileId);
            uploadEntry.setSize(fileSize);
            uploadEntry.setOffset(fileSize);
            onFileSkipped(uploadEntry);
        }

    }

    @Override
    public void onUploadError(ContentException exception, long fileId)
    {
        AppLogger.verbose("UploadService: Content check failed for file id: " + fileId);
        // Only reports the error code to the UI; counters and running flags are left unchanged.
        Bundle b = new Bundle();
        b.putInt(CloudEventType.ERROR_CODE.toString(), exception.getCode());
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPLOAD_ERROR, b);
    }

    @Override
    public void onUploadsStarted()
    {
        // Lets a later startContentChecks submit another ContentQueryTask.
        contentChecksRunning = false;
    }

    @Override
    public void onFileSkipped(UploadEntry entry)
    {
        // Without a batch there are no counters to advance, and nothing else happens.
        if (uploadProgress == null)
        {
            return;
        }

        // A null entry, as sent by cancelUploads, changes no counters and leads straight to
        // finishUpload.
        if (entry != null)
        {
            updateUploadCounter(-1);
            uploadProgress.setDoneSize(uploadProgress.getDoneSize() + entry.getSize());
            uploadProgress.setDoneCount(uploadProgress.getDoneCount() + 1);
            synchronized (this)
            {
                if (uploadingIds.contains(entry.getFileId()))
                {
                    uploadingIds.remove(entry.getFileId());
                    AppLogger.verbose("UploadService: Removing file Id on upload success. File: " + entry.getFileId());
                }
                AppLogger.verbose("UploadService: Ids stored: " + uploadingIds.toString());
            }
        }
        AppLogger.verbose("UploadService: Content upload succeeded. File: " + entry);
        // continue backup
        if (uploadProgress.getTotalCount() > uploadProgress.getDoneCount() && entry != null)
        {

            // Continues while done is below total: with a total of 10, the file that makes done 9
            // continues, and the one that makes it 10 finishes.
            application.getUiQueue().postToUi(CloudEventType.UPLOAD_PROGRESS_FILES_CHANGED, null);
            showNotification(0);
            startContentUploads();
        }
        // backup finished
        else
        {
            finishUpload();
        }
    }

    @Override
    public void onFileUploadError(ContentException exception, UploadEntry entry)
    {

        // these client errors are left without handling
        if (exception.getDomain() == 1342177280 &&
                (exception.getError() == 1024
                        || exception.getError() == 768
                        || exception.getError() == 1792
                        || exception.getError() == 1536
                ))
        {
            return;
        }

        // Every other error counts the file as done without adding its size, and drops its id from
        // the in-flight list.
        updateUploadCounter(-1);
        uploadProgress.setDoneCount(uploadProgress.getDoneCount() + 1);
        synchronized (this)
        {
            if (uploadingIds.contains(entry.getFileId()))
            {
                uploadingIds.remove(entry.getFileId());
                AppLogger.verbose("UploadService: Removing file Id on upload fail. File: " + entry.getFileId());
            }
            AppLogger.verbose("UploadService: Ids stored: " + uploadingIds.toString());
        }
        Bundle b = new Bundle();
        b.putInt(CloudEventType.ERROR_CODE.toString(), exception.getCode());
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPLOAD_ERROR, b);
        showNotification(3);
        AppLogger.verbose("UploadService: Content upload error. File: " + entry);
        // continue backup
        if (uploadProgress.getTotalCount() > uploadProgress.getDoneCount() && (uploadProgress.getCurrentFile().isManual() || (exception.getDomain() == 1342177280 && exception.getError() == 2048)))
        {
            // Continues only when the current file is manual or the error matches the one listed
            // code; any other error ends the whole batch through finishUpload, even when files
            // remain.
            startContentUploads();
        }
        // backup finished
        else
        {
            finishUpload();
        }
    }

    @Override
    public void onFileProgress(UploadEntry file, long percentage)
    {

        // The file is recorded as in flight so resumeUploads can report it; the UI and the
        // notification are updated on every progress call.
        uploadProgress.setCurrentFile(file);
        uploadProgress.addProgressSize(percentage);
        synchronized (this)
        {
            if (!uploadingIds.contains(file.getFileId()))
            {
                uploadingIds.add(file.getFileId());
                AppLogger.verbose("UploadService: Removing file Id on upload success. File: " + file.getFileId());
            }
            AppLogger.verbose("UploadService: Ids stored: " + uploadingIds.toString());
        }
        AppLogger.verbose("UploadService: Upload status changed: " + uploadProgress.toString());
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPLOAD_PROGRESS_BLOCKS_CHANGED, null);
        if (file.isManual())
        {
            showNotification(0);
        }
        else
        {
            showNotification(4);
        }
    }

    private synchronized void updateUploadCounter(int byValue)
    {
        AppLogger.debug("UploadService: Updating uploads counter. [" + byValue + "]");
        // Clamped at 0, so a decrement from 0 leaves 0.
        pendingCount += byValue;

        if (pendingCount < 0) pendingCount = 0;
    }

    @Override
    public synchronized void onNetworkStateChanged(NetworkType networkType, DataEvent dataEvent, boolean isConnected)
    {
        AppLogger.debug("UploadService: Network state change. Current network condition: " + this.networkCondition + ". New network condition: " + networkType + ". The network is " + (isConnected ? "" : "not") + " connected.");
        // Acts only on a change of network type, and only once backup settings are complete.
        if (networkType != this.networkCondition && application.getPreferences().isBackupSettingsComplete())
        {

            if (isConnected)
            {
                // A manual current file keeps going on any connected network; automatic uploads
                // need a network that ScanningService accepts.
                if (ScanningService.isNetworkSuitable() || (uploadProgress != null && uploadProgress.getCurrentFile() != null && uploadProgress.getCurrentFile().isManual()))
                {
                    // An unfinished batch with files is resumed by sending a RESUME_UPLOADS intent
                    // to this service; otherwise a fresh scan is started.
                    if (uploadProgress != null && !uploadProgress.isFinished() && uploadProgress.getTotalCount() > 0 && isLoggedIn())
                    {
                        Intent intent = new Intent(application, UploadService.class);
                        intent.putExtra("ServiceJob", UploadAction.RESUME_UPLOADS.ordinal());
                        application.startService(intent);
                    }
                    else
                    {
                        ScanningService.startBackup(false);
                    }
                }
                else
                {
                    if (uploadProgress != null && !uploadProgress.isFinished())
                    {
                        // On an unsuitable network, an unfinished batch is cancelled without
                        // marking its files ignored.
                        cancelUploads(false);
                    }
                }
            }
            else
            {
                // On disconnect, automatic uploads, or any when no current file is known, are
                // cancelled without ignoring; a manual upload is only paused.
                if (uploadProgress == null || uploadProgress.getCurrentFile() == null || !uploadProgress.getCurrentFile().isManual())
                {
                    cancelUploads(false);
                }
                else
                {
                    Intent intent = new Intent(application, UploadService.class);
                    intent.putExtra("ServiceJob", UploadAction.PAUSE_UPLOADS.ordinal());
                    application.startService(intent);
                }
            }
            // Stored even when no branch changed anything, so the next report of the same type is
            // ignored.
            this.networkCondition = networkType;

        }
    }

    @Override
    public synchronized void onUploadsFinished()
    {


        // Handled once until UPLOAD_FILES or resumeUploads clears the flag; the flag is set even
        // when nothing was cancelled.
        if (!application.getPreferences().isLowBatteryAlreadyNotified())
        {
            // stop auto uploads
            if (uploadProgress != null && !uploadProgress.isFinished() && uploadProgress.getCurrentFile() != null && !uploadProgress.getCurrentFile().isManual())
            {
                // A manual upload in progress is left running; only an unfinished automatic batch
                // is cancelled.
                cancelUploads(false);
                AppLogger.debug("UploadService: LowBattery callback called, stopping uploads");
                CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.BATTERY_LEVEL_LOW_UPLOAD_STOPPED, null);
            }
            // set the flag checked above to avoid handling this callback again
            application.getPreferences().setLowBatteryAlreadyNotified(true);
        }
    }

}
