/*
 * Handles the server reply to finalizing an uploaded file. A reply carrying "files" is stored
 * right away. A reply carrying "job" is acted on by its status: "success" stores the optional
 * result, "scheduled" or "running" saves the job ID on the upload row, and any other status counts
 * as a failure. Failures reset the upload row with a higher retry weight, and that weight decides
 * whether the listener hears onPaused or onCancelled. The single exception is a 1069 error code in
 * onFailure, which goes straight to onFailed without a reset.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.UploadFileColumn;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.DownloadListener;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateFileResponseHandler extends TimedResponseHandler {

    private final DownloadListener callback;
    private final long fileId;

    public CreateFileResponseHandler(DownloadListener callback, long fileId) {
        this.callback = callback;
        this.fileId = fileId;
    }

    @Override
    public void onSuccess(String response) {
        try {
            final JSONObject json = new JSONObject(response);
            // An immediate answer: the file descriptor is under "files" and no job was created.
            if (json.has("files")) {
                storeFile(json);
                callback.onStarted(fileId);
            } else if (json.has("job")) {
                final JSONObject job = json.getJSONObject("job");
                final String state = job.getJSONObject("status").getString("$");
                // onStarted fires even when a successful job carries no "result", in which case no
                // file row is written.
                if (state.equals("success")) {
                    if (job.has("result")) {
                        storeFile(job.getJSONObject("result"));
                    }
                    callback.onStarted(fileId);
                } else if (state.equals("scheduled") || state.equals("running")) {
                    // The job ID is stored on the upload row of this fileId and also passed to the
                    // listener through onMessage.
                    final String jobId = job.getJSONObject("uid").getString("$");
                    SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
                    FileUploadTable.updateJobId(db, fileId, jobId);
                    callback.onMessage(fileId, jobId);
                } else if (state.equals("error")) {
                    AppLogger.verbose("The job completed with an error");
                    resetAndReport2(ContentException.fromThrowable(new Throwable("The job completed with an error"), response));
                } else if (state.equals("cancelled")) {
                    AppLogger.verbose("The job was cancelled on the Bridato side");
                    resetAndReport2(ContentException.fromThrowable(new Throwable("The job was cancelled on the Bridato side"), response));
                } else {
                    AppLogger.verbose("The job has a bad status " + state);
                    resetAndReport2(ContentException.fromThrowable(new Throwable("The job has a bad status"), response));
                }
            } else {
                resetAndReport2(ContentException.fromThrowable(new Throwable("No idea what we got but we didn't understand it"), response));
            }
        } catch (Exception error) {
            // Also catches failures inside storeFile, such as missing keys or a date
            // ParseException. These go through the same reset-and-retry path as a bad job status.
            resetAndReport2(ContentException.fromThrowable(error, response));
        }

    }

    @Override
    public void onFailure(Throwable error, String content) {
        // parseErrorCode gives -1 for empty or unparseable bodies, so such failures always take
        // the reset path.
        final int code = parseErrorCode(content);
        if (code == 1069 && callback != null) { //Invalid checksum
            AppLogger.debug("BridatoCreateFileReponseHandler: Failed to finalize file id " + fileId + " due to invalid checksum (" + code + "). ");

            callback.onFailed(fileId, error, content);
        } else {
            final ContentException exception = ContentException.fromThrowable(error, content);
            AppLogger.debug("Could not finalize file id " + fileId);
            resetAndReport2(exception);
        }

    }

    /**
     * Bumps the stored retry weight and picks the listener call from it. A stored weight of 3
     * becomes 4, which is above 3, so onPaused is called; a stored weight of 1 becomes 2, so
     * onCancelled is called.
     */
    private void resetAndReport2(ContentException exception1) {
        Cursor cursor = null;
        int retryWeight = 0;
        try {


            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

            cursor = FileUploadTable.getFileUploadCursor(db, fileId);
            // If the upload row is missing, retryWeight stays 0 and nothing is reset, so the
            // listener gets onCancelled.
            if (cursor != null && cursor.moveToFirst()) {
                retryWeight = cursor.getInt(UploadFileColumn.RETRY_WEIGHT.ordinal());
                retryWeight++;
                FileUploadTable.resetFileUpload(db, fileId, retryWeight);
            }
        } finally {
            CursorUtils.close(cursor);
        }
        AppLogger.debug("resetAndReport(): retry weight:" + retryWeight);
        if (retryWeight > 3) {
            callback.onPaused(exception1, fileId);
        } else {
            callback.onCancelled(exception1, fileId);
        }
    }

    /**
     * Expects the descriptor at files.file and stores it with parent 0. The used-space preference
     * is raised by the file's byte size before the row is written.
     */
    private void storeFile(JSONObject result) throws ParseException, JSONException {
        final JSONObject fileDescriptor = result.getJSONObject("files").getJSONObject("file");
        final BridatoFile file = new BridatoFile(fileDescriptor, 0);
        file.parseProperties(fileDescriptor);
        SettingsStore sh = CloudApplication.getInstance().getPreferences();
        sh.setUsageUsedSpace(sh.getUsageUsedSpace() + file.byteSize);
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        // When either alternate is missing, only a diagnostic line is logged; the file is stored
        // all the same.
        if (file.squareAlternate == null || file.largeAlternate == null) {
            AppLogger.debug("UserId = " + CloudApplication.getInstance().getPreferences().getUserId() + " Repository = " + file.repository + " Path = " + file.parentPath);
        }

        RemoteFileDao.insertOrUpdate(db, file);

    }


    private int parseErrorCode(String content) {
        int code = -1;
        if (!TextUtils.isEmpty(content)) {
            try {
                final Object json = new JSONTokener(content).nextValue();
                code = Integer.parseInt(((JSONObject) json).getJSONObject("errors").getJSONObject("error").getString("@code"));
            } catch (JSONException | ClassCastException | NumberFormatException e) {
                AppLogger.error("BridatoCreateFileResponseHandler: Error parsing Json error response", e);
            }
        }
        return code;
    }
}
