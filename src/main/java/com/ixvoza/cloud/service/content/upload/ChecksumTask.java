/*
 * Computes SHA-256 checksums for one batch of uploads in state CHECKSUM_CALCULATION_PENDING, as a
 * Runnable the upload service submits to its executor. run calls calculateChecksums, which reads
 * the batch, hashes each file on disk, stores each checksum, and reports progress to an
 * UploadListener. Files that fail are removed from the upload table and marked IGNORED in the
 * backup list. When the pass ends normally, is interrupted, or finds SHA-256 unavailable, the
 * listener gets onUploadCountChanged once, with the number hashed or with 0.
 */
package com.ixvoza.cloud.service.content.upload;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileUploadState;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.FileHasher;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ChecksumTask implements Runnable
    {


        /**
         * Set to null right after the final count is reported, so this task reports that count at
         * most once.
         */
        private UploadListener listener;

        public ChecksumTask(UploadListener listener)
        {
                this.listener = listener;
        }

        /**
         * Throws InterruptedException when the thread is interrupted after a hash or during the
         * pause between files, and NoSuchAlgorithmException from the first hash; run then reports
         * 0, and checksums already stored stay in the table.
         */
        private void calculateChecksums() throws InterruptedException, NoSuchAlgorithmException
        {
                int checksumsCalculated = 0;

                SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

                // get files without checksum
                List<UploadEntry> fileUploadsByStatus = FileUploadTable.getFileUploadsByStatus(database, FileUploadState.CHECKSUM_CALCULATION_PENDING, String.valueOf(15));

                // A null or empty batch skips the loop, and the listener gets a count of 0 below.
                if (fileUploadsByStatus != null && fileUploadsByStatus.isEmpty() == false)
                {
                        boolean isFirstNotify = true;
                        // calculate and update checksums
                        if (listener != null)
                        {
                                // The listener learns the batch's first entry before any hashing
                                // starts.
                                listener.onFileUploaded(fileUploadsByStatus.get(0));
                        }
                        for (UploadEntry row : fileUploadsByStatus)
                        {

                                // SQLException and IOException are handled per file, so one
                                // unreadable file does not stop the rest of the batch.
                                try
                                {
                                        // calculate checksum
                                        String checksum = FileHasher.computeSha256(new File(row.getFilePath() + "/" + row.getFileName()));
                                        // The flag is checked only after the hash returns, so an
                                        // interrupt during a large file takes effect once that
                                        // file is done; isInterrupted leaves the flag set.
                                        if (Thread.currentThread().isInterrupted())
                                        {
                                                throw new InterruptedException();
                                        }

                                        // The database row and the in-memory entry both receive
                                        // the same value.
                                        FileUploadTable.updateChecksum(database, row.getFileId(), checksum);
                                        row.setChecksum(checksum);
                                        // Counts only files whose checksum was stored: with 5 rows
                                        // and one IOException, the listener receives 4.
                                        checksumsCalculated++;
                                        // notify Service for the first processed item
                                        if (isFirstNotify)
                                        {
                                                // The notification uses get(0) rather than row, so
                                                // it names the batch's first entry even when that
                                                // entry failed.
                                                isFirstNotify = false;
                                                if (listener != null)
                                                {
                                                        listener.onFileUploaded(fileUploadsByStatus.get(0));
                                                }
                                        }
                                        // The 200 ms pause between files is also where an
                                        // interrupt of this thread surfaces as
                                        // InterruptedException.
                                        Thread.sleep(200L);


                                }


                                // on failure, drop the upload and mark the file as ignored
                                catch (SQLException e)
                                {
                                        // Removes the upload row and sets the backup-list status
                                        // to IGNORED, keyed by the same path that was hashed.
                                        AppLogger.error("Calculate checksum", e);
                                        FileUploadTable.deleteFileUpload(database, row.getFileId());
                                        BackupListDao.updateStatusByPath(database, row.getFilePath() + "/" + row.getFileName(), UploadState.IGNORED);
                                }
                                catch (final IOException e)
                                {
                                        AppLogger.error("Calculate checksum", e);
                                        FileUploadTable.deleteFileUpload(database, row.getFileId());
                                        BackupListDao.updateStatusByPath(database, row.getFilePath() + "/" + row.getFileName(), UploadState.IGNORED);
                                }

                        }


                }

                // Reports the count, including 0 for an empty or fully failed batch, and drops the
                // listener.
                if (listener != null)
                {
                        listener.onUploadCountChanged(checksumsCalculated);
                        listener = null;
                }
        }

        @Override
        public void run()
        {
                // Both caught exceptions report a count of 0, which makes the service look for
                // pending rows again.
                try
                {
                        calculateChecksums();
                }
                catch (NoSuchAlgorithmException e)
                {
                        AppLogger.error("Calculate checksum", e);
                        if (listener != null)
                        {
                                listener.onUploadCountChanged(0);
                                listener = null;
                        }
                }

                catch (InterruptedException e)
                {
                        AppLogger.verbose("Checksums calculation was interrupted: " + e);
                        if (listener != null)
                        {
                                listener.onUploadCountChanged(0);
                                listener = null;
                        }
                }
        }
}
