/*
 * Uploads one queued file per run, claiming a single pending upload row under a class-wide lock.
 * It then either reads the file from disk in blocks, resends blocks left outstanding by an earlier
 * run, or finalizes a small file or a metadata-only entry in one call. The calling thread blocks
 * in runUpload on progressLock until uploadedSize equals the file size; onStarted (success) and
 * onPaused (failure) force that value and signal. Block results come back through onProgress and
 * onCompleted, which resize blocks and send more or resend. Finalization replies arrive through
 * onStarted, onCancelled, onMessage, onPaused and onFailed. Upload and block rows keep offsets,
 * tokens and statuses, so an interrupted upload can resume.
 */
package com.ixvoza.cloud.service.content.upload;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.BlockUploadColumn;
import com.ixvoza.cloud.application.database.BlockUploadTable;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.UploadFileColumn;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.database.FileUploadState;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.MediaScanner;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.ContentItem;
import com.ixvoza.cloud.service.content.ContentListener;
import com.ixvoza.cloud.service.content.DownloadListener;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.FileHasher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContentUploadTask implements DownloadListener, Callable<Boolean> {

    /**
     * Static, so it is shared by every instance: it makes choosing an upload row and marking it
     * UPLOAD_IN_PROGRESS one step across all tasks, and it also guards the DONE update in
     * onStarted.
     */
    private static final Object dbLock = new Object();

    /**
     * The three block sizes stay -1 until loadBlockSizes runs in the constructor; blockSize then
     * doubles or halves between minBlockSize and maxBlockSize as blocks succeed or fail.
     */
    private int minBlockSize = -1;

    private int maxBlockSize = -1;

    private int blockSize = -1;

    /**
     * Per instance and starting at 0, so the check in cleanupOldEntries passes on the constructor
     * call.
     */
    private long lastCleanup = 0;

    private String devicePath;

    private String deviceId;

    private UploadEntry entry;

    /**
     * Set only when the claimed entry has status CONTENT_UPLOAD_REQUIRED; it chooses the finalize
     * path in resumeFinalize and the status that onPaused restores.
     */
    private boolean contentUploadRequired;

    /**
     * Set only on the small-file path, where the whole file goes in one finalize call; onStarted
     * uses it to report full progress.
     */
    private boolean uploadComplete;


    ContentListener callback;

    private UploadListener observer;

    private boolean cancelled;

    /**
     * Ids of blocks handed to the callback and not yet answered; canScheduleUploads reads its size
     * to limit how many are in flight.
     */
    private final ArrayList pendingBlocks = new ArrayList();

    /**
     * Created lazily on the main looper by onMessage for job polling; runUpload clears its queued
     * callbacks when it returns.
     */
    private Handler handler = null;

    /**
     * Passed as the tag on every callback call and to cancelRequests, which ties this task's
     * network requests together.
     */
    final String taskName = this.getClass().getCanonicalName();

    /**
     * Guards uploadedSize and is the monitor runUpload waits on and notifyProgress signals.
     */
    private Object progressLock = new Object();

    /**
     * Bytes confirmed for the current entry; on resume it starts at the stored offset minus the
     * lengths of outstanding blocks.
     */
    private long uploadedSize;

    private final CloudApplication app = CloudApplication.getInstance();

    /**
     * Thread id of the constructing thread; it is used only in log messages.
     */
    int threadId = android.os.Process.myTid();


    /**
     * Clears stale block tokens before reading the block sizes, so a new task starts from current
     * database state and the last stored block size.
     */
    public ContentUploadTask(ContentListener callback,
                             UploadListener observer) {
        this.callback = callback;
        this.observer = observer;
        cleanupOldEntries();
        loadBlockSizes();
    }

    /**
     * Entry point when the task runs on an executor; it returns runUpload's result.
     */
    @Override
    public Boolean call() {
        return runUpload();
    }

    /**
     * Returns true only when the wait is interrupted, and false when transfers are not allowed, no
     * entry was claimed, or the file ended through onStarted or onPaused.
     */
    public Boolean runUpload() {
        if (!app.getNetworkStateManager().isTransferAllowed(app)) {
            return false;
        }
        // startNextUpload only starts the work; completion is reported later through the listener
        // methods, so this thread must wait below.
        startNextUpload();
        if (null == entry) {
            return false;
        }

        // Loops until uploadedSize equals the file size, which guards against spurious wakeups;
        // onStarted and onPaused set it to exactly that size before notifying.
        try {
            synchronized (progressLock) {
                while (uploadedSize != entry.getSize())
                    progressLock.wait();
            }
        } catch (InterruptedException ignored) {
            // Marks the task cancelled so that resendBlock, resumeFinalize, onCancelled and
            // notifyProgress do nothing once this thread has left.
            cancelled = true;
            app.getNetworkManager().cancelRequests(taskName, true);
            return true;
        } finally {
            // Store the current block size to reuse as initial block size on new connection
            app.getPreferences().setLastUploadBlockSize(blockSize);
            // Runs on every exit from the wait: in-flight block ids are dropped and pending
            // polling runnables are removed so none fire for a finished task.
            if (pendingBlocks != null) {
                pendingBlocks.clear();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        return false;
    }

    private void startNextUpload() {
        // Without the device folder there is no path or id to finalize under, so no row is claimed
        // and entry stays null.
        ContentItem folderItem = app.getContentManager().resolveDeviceFolder();
        if (null == folderItem) {
            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): Schedule finalizing has to wait for the device specific folder");
            return;
        }
        devicePath = folderItem.path;
        deviceId = folderItem.name;
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        List<UploadEntry> uploadEntries = null;

        synchronized (dbLock) {
            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): Get entry with status CONTENT_METADATA_UPLOAD_REQUIRED or CONTENT_UPLOAD_REQUIRED to upload. ");

            // The final argument limits the query to one row; the row is marked UPLOAD_IN_PROGRESS
            // before the lock is released, so other tasks do not select it.
            uploadEntries = FileUploadTable.getFileUploadsByStatuses(db, new FileUploadState[]{
                    FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED,
                    FileUploadState.CONTENT_UPLOAD_REQUIRED,
            }, "1");

            if (uploadEntries != null && !uploadEntries.isEmpty()) {

                AppLogger.warn(
                        "ContentUploadTask(" + threadId + "): Entry is not null setting to UPLOAD_IN_PROGRESS. ");

                entry = uploadEntries.get(0);
                FileUploadTable.setUploadStatus(db, entry.getFileId(), FileUploadState.UPLOAD_IN_PROGRESS);
            } else {
                AppLogger.warn(
                        "ContentUploadTask(" + threadId + "): No entries available for upload. ");
            }
        }


        if (uploadEntries != null && !uploadEntries.isEmpty()) {

            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): Uploading file id: " + uploadEntries.get(0).getFileId() + " current progress size: " + uploadedSize);

            // Reports the starting progress: zero for a new task, because sendRestoredBlocks2 sets
            // uploadedSize later.
            if (observer != null) {
                observer.onFileProgress(this.entry, uploadedSize);
            }
            switch (entry.getStatus()) {
                case CONTENT_UPLOAD_REQUIRED:
                    contentUploadRequired = true;
                    // Files larger than the current block size go through blocks; smaller ones are
                    // sent whole by finalizeFile. Example: with blockSize 1048576, a 500000-byte
                    // file is finalized directly.
                    if (entry.getSize() > blockSize) {
                        // A positive stored offset means blocks were already created, so only the
                        // outstanding ones are sent again instead of reading from the start.
                        if (entry.getOffset() > 0) {
                            sendRestoredBlocks2();

                        } else {
                            uploadFileBlocks();
                        }
                    } else {
                        uploadComplete = true;
                        finalizeFile();
                    }
                    break;
                // Content already exists remotely; only the file record has to be finalized, using
                // the stored content token.
                case CONTENT_METADATA_UPLOAD_REQUIRED:
                    finalizeMetadata();
                    break;
            }
        } else {
            // Wakes any waiter; runUpload itself has already returned because entry is null.
            notifyProgress();
        }
    }

    /**
     * Resumes a partly sent file: progress is counted back to acknowledged bytes, then each
     * outstanding block is reread and sent again.
     */
    private void sendRestoredBlocks2() {
        long blockSize2;
        List<Long> blockIds = null;
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        uploadedSize = entry.getOffset();
        Cursor cursor = null;
        try {
            cursor = BlockUploadTable.getOutstandingBlocks(db, entry.getFileId());
            if (cursor != null) {
                blockIds = new ArrayList<Long>();
                while (cursor.moveToNext()) {
                    blockIds.add(cursor.getLong(BlockUploadColumn.ID.ordinal()));
                    blockSize2 = cursor.getInt(BlockUploadColumn.LENGTH.ordinal());
                    // Example: offset 3000 with outstanding blocks of 1000 and 500 bytes gives
                    // uploadedSize 1500, the bytes the server has confirmed.
                    uploadedSize -= blockSize2;
                }
            }
        } catch (SQLException ex) {
            AppLogger.error("ContentUploadTask(" + threadId + "): sendRestoredBlocks()", ex);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        // No outstanding blocks means every block was acknowledged, so the file goes straight to
        // finalization.
        if (blockIds == null || blockIds.isEmpty()) {
            finalizeContent();
        }
        else {
            for (long id : blockIds) {
                // Battery is checked before each block unless the upload is manual; on a low
                // battery the remaining blocks are not sent and the file is paused.
                if (entry.isManual() || BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
                    this.resendBlock(id);
                } else {
                    observer.onUploadsFinished();
                    onPaused(ContentException.fromThrowable(new IOException(), "Low Battery, upload failed"), entry.getFileId());
                    return;
                }
            }
        }
    }




    /**
     * A stored last block size is preferred over the initial one, so a new task starts where the
     * last connection ended; a value of zero or less counts as unset.
     */
    private void loadBlockSizes() {
        SettingsStore settings = app.getPreferences();
        minBlockSize = settings.getMinUploadBlockSize();
        maxBlockSize = settings.getMaxUploadBlockSize();
        blockSize = settings.getLastUploadBlockSize();
        if (blockSize <= 0) {
            blockSize = settings.getInitialUploadBlockSize();
        }
    }

    /**
     * Builds the finalize request from the block rows. If the upload row already has a job id,
     * that job is followed instead. If any block is still outstanding, nothing happens, and a
     * later onProgress retries.
     */
    private void finalizeContent() {
        Cursor fileCursor = null;
        Cursor cursor = null;
        SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
        try {
            long fileId = entry.getFileId();
            fileCursor = FileUploadTable.getFileUploadCursor(db, fileId);
            if (fileCursor != null && fileCursor.moveToFirst()) {
                String jobId = fileCursor.getString(UploadFileColumn.JOB_ID.ordinal());
                // A stored job id means finalization was already submitted, so the stream callback
                // resumes that job rather than sending a new request.
                if (jobId != null) {
                    callback.onStreamStarted(taskName, this, jobId, fileId);
                    return;
                }
                if (0 == BlockUploadTable.countOutstandingBlocks(db, fileId)) {
                    cursor = BlockUploadTable.getBlocksByContentId(db, fileId);
                    if (cursor != null) {
                        // Content tokens are collected in the order the cursor returns the blocks,
                        // one per block, and sent together with the stored name and checksum.
                        List<String> contentTokens = new ArrayList<String>();
                        while (cursor.moveToNext()) {
                            contentTokens.add(cursor.getString(BlockUploadColumn.CONTENT_TOKEN.ordinal()));
                        }
                        String checksum = fileCursor.getString(UploadFileColumn.CHECKSUM.ordinal());
                        String fileName = fileCursor.getString(UploadFileColumn.FILE_NAME.ordinal());
                        callback.onBatchDownloaded(taskName, this, fileId, devicePath, deviceId, fileName, checksum, contentTokens);
                        FileUploadTable.setUploadStatus(db, fileId, FileUploadState.FINALIZING_CONTENT);
                    }
                }
            }
        } finally {
            CursorUtils.closeQuietly(fileCursor);
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Reads blocks from the stored offset onward and hands each to the callback while
     * canScheduleUploads allows; onProgress calls it again as blocks finish, so the file is read
     * in waves.
     */
    private synchronized void uploadFileBlocks() {
        File file = new File(entry.getFilePath(), entry.getFileName());
        long fileSize = entry.getSize();
        long fileId = entry.getFileId();
        RandomAccessFile openFile = null;
        try {
            openFile = new RandomAccessFile(file, "r");
            openFile.seek(entry.getOffset());
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            // The battery is checked once per call, before any block is read; manual uploads skip
            // the check.
            if (!entry.isManual() && !BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
                observer.onUploadsFinished();
                onPaused(ContentException.fromThrowable(new IOException(), "Low Battery, upload failed"), fileId);
                return;
            }
            while (canScheduleUploads() && fileSize - entry.getOffset() > 0) {
                long bufferSize2;
                bufferSize2 = fileSize - entry.getOffset();
                AppLogger.warn(
                        "ContentUploadTask(" + threadId + "): Read bytes to upload, bytes: " + bufferSize2);
                int chunkSize = blockSize;

                // The rest of the file becomes a single block when it is below blockSize or would
                // leave a tail under minBlockSize. Example: blockSize 1048576, min 262144, 1200000
                // bytes left gives 151424 < 262144, so one 1200000-byte block.
                if (bufferSize2 < blockSize || bufferSize2 - blockSize < minBlockSize) {
                    chunkSize = (int) bufferSize2;
                }
                byte[] buffer = new byte[chunkSize];


                int readLength = openFile.read(buffer);
                if (readLength < 0) {
                    throw new IOException("Could not read bytes from the file");
                }
                AppLogger.warn(
                        "ContentUploadTask(" + threadId + "): Read bytes: " + (entry.getOffset() + readLength) + " of " + fileSize + " from file: id[" + entry.getFileId() + "]; name[" + entry.getFileName() + "]");

                // The block row stores offset and length so resendBlock and sendRestoredBlocks2
                // can reread exactly these bytes later.
                long blockId = BlockUploadTable.insertBlock(db, fileId, entry.getOffset(), readLength);
                if (blockId > -1) {
                    // The offset is advanced and saved before the data is sent, so a restart
                    // resumes after this block and relies on its block row to resend it.
                    entry.setOffset(entry.getOffset() + readLength);
                    FileUploadTable.updateOffset(db, fileId, entry.getOffset());
                    pendingBlocks.add(blockId);
                    callback.onDataReceived(taskName, this, blockId, buffer);
                }
            }
        } catch (IOException ex) {
            // Any read failure pauses the file; onPaused decides whether it is retried or dropped.
            onPaused(ContentException.fromThrowable(
                    new FileNotFoundException(ex.getMessage()),
                    "Accessing file " + entry.getFilePath() + "/" + entry.getFileName() + " failed"),
                    fileId);
        } finally {
            if (openFile != null) {
                try {
                    openFile.close();
                } catch (IOException ex) {
                    AppLogger.error("ContentUploadTask(" + threadId + "): Closing file " + entry.getFilePath() + "/" + entry.getFileName() + " failed", ex);
                }
            }
        }
    }

    /**
     * Rereads a block's bytes by the offset and length stored in its row and sends them under the
     * same id; it uses the stored length, not the current blockSize.
     */
    private synchronized void resendBlock(long blockId) {
        if (!cancelled) {
            SQLiteDatabase db = app.getSessionManager().getReadableDatabase();
            Cursor blockCursor = null;
            RandomAccessFile openFile = null;
            try {
                blockCursor = BlockUploadTable.getBlockById(db, blockId);
                if (blockCursor != null && blockCursor.moveToFirst()) {
                    long offset = blockCursor.getLong(BlockUploadColumn.OFFSET.ordinal());
                    int bufferSize = blockCursor.getInt(BlockUploadColumn.LENGTH.ordinal());
                    File file = new File(entry.getFilePath(), entry.getFileName());
                    openFile = new RandomAccessFile(file, "r");
                    openFile.seek(offset);
                    byte[] buffer = new byte[bufferSize];
                    int readLength = openFile.read(buffer);
                    if (readLength < 0) {
                        throw new IOException("Could not read bytes from the file");
                    }
                    callback.onDataReceived(taskName, this, blockId, buffer);
                }
            } catch (IOException ex) {
                onPaused(ContentException.fromThrowable(ex, null), entry.getFileId());
            } finally {
                CursorUtils.closeQuietly(blockCursor);
                if (openFile != null) {
                    try {
                        openFile.close();
                    } catch (IOException ex) {
                        AppLogger.error(ex);
                    }
                }
            }
        }
    }

    /**
     * Repeats the finalize choice from startNextUpload, comparing against the current blockSize;
     * it is used after the checksum is corrected in onFailed.
     */
    final void resumeFinalize() {
        if (cancelled) {
            return;
        }
        if (contentUploadRequired) {
            if (entry.getSize() > blockSize) {
                finalizeContent();
            } else {
                finalizeFile();
            }
        } else {
            finalizeMetadata();
        }
    }

    /**
     * Finalizes with the single content token already held by the entry, then marks the row
     * FINALIZING_METADATA.
     */
    private void finalizeMetadata() {
        List<String> contentTokens = new ArrayList<String>();
        contentTokens.add(entry.getContentToken());
        callback.onBatchDownloaded(taskName, this, entry.getFileId(), devicePath, deviceId, entry.getFileName(), entry.getChecksum(), contentTokens);
        FileUploadTable.setUploadStatus(app.getSessionManager().getWritableDatabase(), entry.getFileId(), FileUploadState.FINALIZING_METADATA);
    }

    /**
     * Small-file path: the whole file is given to the callback in one call, after the same battery
     * rule as block uploads.
     */
    private void finalizeFile() {
        if (!entry.isManual() && !BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
            observer.onUploadsFinished();
            onPaused(ContentException.fromThrowable(new IOException(), "Low Battery, upload failed"), entry.getFileId());
        } else  {
            File file = new File(entry.getFilePath(), entry.getFileName());
            callback.onDownloadFinished(taskName, this, entry.getFileId(), devicePath, deviceId, entry.getFileName(), entry.getChecksum(), file);
            FileUploadTable.setUploadStatus(app.getSessionManager().getWritableDatabase(), entry.getFileId(), FileUploadState.FINALIZING_CONTENT);
        }
    }

    /**
     * Expires old block tokens in the database, as the comment inside describes.
     */
    private void cleanupOldEntries() {
		long currentTime = System.currentTimeMillis();
		if (lastCleanup + (24 * 3600 * 100L) <= currentTime) {
			SQLiteDatabase db = CloudApplication.getInstance().getSessionManager()
					.getWritableDatabase();
			// Expires the content tokens of blocks older than 24 hours, which is 86,400,000 ms
			// before now, so those blocks count as outstanding again.
			BlockUploadTable.expireContentTokens(db, currentTime - 24 * 3600 * 1000L);
			lastCleanup = currentTime;
		}
    }

    /**
     * Allows another block when none is in flight, or when fewer than seven are and free heap
     * exceeds three times blockSize. Example: blockSize 1048576 and 2 MiB free allow only the
     * first block.
     */
    private boolean canScheduleUploads() {
        synchronized (this) {
            int pendingBlockCount = pendingBlocks.size();
            // Limit the number of blocks in flight and keep memory headroom for new ones
            long freeMem = Runtime.getRuntime().freeMemory();
            long currentMem = Runtime.getRuntime().totalMemory();
            long maxMem = Runtime.getRuntime().maxMemory();
            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): CanScheduleUploads: freeMem " + freeMem + ", currentMem  = " + currentMem + ", maxMem " + maxMem + "");
            boolean result = (pendingBlockCount == 0 || (pendingBlockCount < 7 && blockSize * 3 < freeMem));
            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): CanScheduleUploads: " + result + ", current block count = " + pendingBlockCount);
            return result;
        }
    }

    /**
     * Doubles after each acknowledged block while below the maximum. Example: 524288 becomes
     * 1048576; a size not on the doubling path can go past the maximum once.
     */
    private void increaseBlockSize() {
        if (blockSize < maxBlockSize) {
            blockSize *= 2;
            AppLogger.verbose("ContentUploadTask(" + threadId + "): New upload block size: " + blockSize);
        }
    }

    /**
     * Halves after each failed block while above the minimum.
     */
    private void decreaseBlockSize() {
        if (blockSize > minBlockSize) {
            blockSize /= 2;
            AppLogger.verbose("ContentUploadTask(" + threadId + "): New upload block size: " + blockSize);
        }
    }

    /**
     * Success callback for one block: the block size grows, the block leaves the in-flight list
     * and its bytes are added.
     */
    @Override
    public synchronized void onProgress(long blockId, long uploadedBlock) {
        increaseBlockSize();
        // The long argument is boxed to Long, so this removes the id by value, not by index.
        pendingBlocks.remove(blockId);

        synchronized (progressLock) {
            uploadedSize += uploadedBlock;
            AppLogger.warn(
                    "ContentUploadTask(" + threadId + "): Uploaded " + uploadedSize + " bytes of " + entry.getSize() + " for file: " + entry.getFileId());
        }
        if (observer != null) {
            // Reports this block's bytes, not the running total.
            observer.onFileProgress(entry, uploadedBlock);
        }
        // Once every byte is confirmed the file is finalized; otherwise more blocks are read,
        // which refills the in-flight list.
        if (entry.getSize() <= uploadedSize) {
            finalizeContent();
        } else {

            uploadFileBlocks();
        }
    }

    @Override
    public synchronized void onCompleted(ContentException exception, long blockId) {
        decreaseBlockSize();

        pendingBlocks.remove(blockId);
        // The resend uses the block's stored length, so the smaller size affects only blocks read
        // later.
        if (blockSize > minBlockSize)
            resendBlock(blockId);
        else if (observer != null) {
            AppLogger.debug(
                    "ContentUploadTask(" + threadId + "): Block size is at minimum " + blockSize + " for file id" + entry.getFileId());
            onPaused(exception, entry.getFileId());
        }
    }

    @Override
    public void onStarted(long fileId) {
        AppLogger.verbose("ContentUploadTask(" + threadId + "): onCreateFileSuccess: " + fileId);
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        String fileName = entry.getFilePath() + "/" + entry.getFileName();
        synchronized (dbLock) {
            FileUploadTable.setUploadStatus(db, fileId, FileUploadState.DONE);
        }

        BackupListDao.updateStatusByPath(db, fileName, UploadState.DONE);
        BlockUploadTable.deleteByContentId(db, fileId);
        if (MediaScanner.getMediaTypeOf(fileName) != 3) {
            RemoteFileDao.updateSquareAlternate(db, "local" + fileName, entry.getChecksum());
        }
        handler = null;
        if (observer != null) {
            // Full progress is reported here only when no block progress was sent before:
            // metadata-only entries or the small-file path.
            if (!contentUploadRequired || this.uploadComplete)
                observer.onFileProgress(entry, entry.getSize());
            observer.onFileSkipped(entry);
        }
        synchronized (progressLock) {
            // Setting the size and notifying releases the wait in runUpload.
            uploadedSize = entry.getSize();
        }
        notifyProgress();

    }

    @Override
    public void onCancelled(ContentException exception, long fileId) {
        if (cancelled) {
            return;
        }

        AppLogger.verbose("ContentUploadTask(" + threadId + "): onCreateFileReschedule: " + fileId +
                " error domain:" + exception.getDomain() + ", code:" + exception.getCode());


        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        Cursor cursor = null;
        String fileName = null;
        long fileSize = 0;
        String checksum = null;
        try {
            cursor = FileUploadTable.getFileUploadCursor(db, fileId);
            if (cursor != null && cursor.moveToFirst()) {
                checksum = cursor.getString(UploadFileColumn.CHECKSUM.ordinal());
                fileName = cursor.getString(
                        UploadFileColumn.FILE_NAME.ordinal());
                fileSize = cursor.getLong(
                        UploadFileColumn.SIZE.ordinal());
            }
        } catch (SQLException ex) {
            AppLogger.error("ContentUploadTask(" + threadId + "): SqlException at onCreateFileReschedule() ", ex);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        // This continues through a similar-file search. Without a stored file name nothing is
        // started, and the file is paused so that runUpload stops waiting.
        if (!TextUtils.isEmpty(fileName)) {
            callback.onUploadComplete(new UploadSimilarSearchListener(this),taskName, fileName, fileId, checksum, fileSize);
        } else {
            onPaused(exception, fileId);
        }
    }

    @Override
    public void onMessage(long fileId, String jobId) {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        long pollInterval = CloudApplication.getInstance().getPreferences().getUploadJobPollingDelaySeconds() * 1000;
        handler.postDelayed(new SimilarFilesFailureRunnable(this, jobId, fileId),
                pollInterval);
    }

    @Override
    public void onPaused(ContentException exception, long fileId) {
        AppLogger.verbose("ContentUploadTask(" + threadId + "): onCreateFileFailure: " + fileId);
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        String fileName = entry.getFilePath() + "/" + entry.getFileName();
        // These errors reset the status so the file is uploaded again; all others drop it
        if (exception.getDomain() == 1342177280
                && (exception.getError() == 1024
                || exception.getError() == 768
                || exception.getError() == 1792
                || exception.getError() == 1536)) {
            if (contentUploadRequired) {
                FileUploadTable.setUploadStatus(db, fileId, FileUploadState.CONTENT_UPLOAD_REQUIRED);
            } else {
                FileUploadTable.setUploadStatus(db, fileId, FileUploadState.CONTENT_METADATA_UPLOAD_REQUIRED);
            }
        } else {
            FileUploadTable.deleteFileUpload(db, fileId);
            BackupListDao.updateStatusByPath(db, fileName, UploadState.IGNORED);
        }
        handler = null;
        if (observer != null) {
            observer.onFileUploadError(exception, entry);
        }
        synchronized (progressLock) {
            // As in onStarted, the file size is forced and waiters are notified so runUpload
            // returns.
            uploadedSize = entry.getSize();
        }
        notifyProgress();
    }

    @Override
    public void onFailed(long fileId, Throwable ex, String message) {
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        try {
            if (fileId == entry.getFileId()) {
                AppLogger.verbose(
                        "ContentUploadTask(" + threadId + "): Checksum value does not match file uploaded, recalculating checksum.");

                String checksum = calculateChecksum(fileId);
                // A new non-empty checksum that differs is stored and finalization is retried; a
                // null result, which calculateChecksum returns after a read error, or an unchanged
                // value goes to the retry count.
                if (!TextUtils.isEmpty(checksum) && !entry.getChecksum().equals(checksum)) {
                    // Only update when the recalculated checksum differs
                    FileUploadTable.updateChecksum(db, entry.getFileId(), checksum);
                    entry.setChecksum(checksum);
                    resumeFinalize();
                } else {
                    ContentException exception = ContentException.fromThrowable(ex, message);
                    AppLogger.debug("ContentUploadTask(" + threadId + "): Could not finalize file id" + fileId);
                    resetAndReport3(exception);
                }
            } else {

                AppLogger.verbose("ContentUploadTask(" + threadId + "): File Id: " + fileId + " invalid file checksum does not match uploading file Id: " + entry.getFileId() + ". ");

            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the whole file with SHA-256. If the file cannot be read, its upload row and backup
     * entry are deleted and null is returned.
     */
    private String calculateChecksum(long fileId) throws InterruptedException, NoSuchAlgorithmException {
        String checksum = null;
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        try {
            File file = new File(entry.getFilePath() + "/" + entry.getFileName());
            checksum = FileHasher.computeSha256(file);
            // Abort any further processing if our thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        } catch (IOException ex) {
            AppLogger.error("ContentUploadTask(" + threadId + "): Calculate checksum", ex);
            FileUploadTable.deleteFileUpload(db, entry.getFileId());
            BackupListDao.deleteByPath(db, entry.getFilePath() + "/" + entry.getFileName());
        }
        return checksum;
    }

    /**
     * Increments the stored retry weight and resets the row. Above three the file is paused;
     * otherwise finalization is rescheduled. Example: weight 3 becomes 4, so onPaused runs.
     * Without a row the weight stays 0 and onCancelled runs.
     */
    private void resetAndReport3(ContentException exception) {
        int retryWeight = 0;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
            cursor = FileUploadTable.getFileUploadCursor(db, entry.getFileId());
            if (cursor != null && cursor.moveToFirst()) {
                retryWeight = cursor.getInt(UploadFileColumn.RETRY_WEIGHT.ordinal());
                FileUploadTable.resetFileUpload(db, entry.getFileId(), ++retryWeight);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        AppLogger.debug("ContentUploadTask(" + threadId + "): resetAndReport(): retry weight:" + retryWeight);
        if (retryWeight > 3) {
            onPaused(exception, entry.getFileId());
        } else {
            onCancelled(exception, entry.getFileId());
        }
    }

    /**
     * Wakes the thread in runUpload; skipped after cancellation because that thread has already
     * left the wait through the interrupt path.
     */
    private void notifyProgress() {
        if (!cancelled) {
            synchronized (progressLock) {
                progressLock.notifyAll();
            }
        }
    }

}
