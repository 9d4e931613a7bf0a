/*
 * Moves backup entries in the PENDING_UPLOAD and NOT_UPLOADED states to IGNORED on a background
 * thread. It then continues the splash flow through SplashActivity.startThrough on the UI thread.
 */
package com.ixvoza.cloud.ui.intro;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;

class UploadCleanupTask extends AsyncTask<Void, Void, Void> {

	final SplashFileDetectionActivity activity;

	UploadCleanupTask(SplashFileDetectionActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return clearUploadStates(params);
	}

	@Override
	protected void onPostExecute(Void nothing) {
		onCleanupFinished(nothing);
	}

	protected Void clearUploadStates(Void... params) {
		final SQLiteDatabase readableDb = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		// The two states are set to IGNORED one after the other. The method returns null because
		// the task's result type is Void and nothing is passed on.
		BackupListDao.updateStatus(readableDb, UploadState.PENDING_UPLOAD, UploadState.IGNORED);
		BackupListDao.updateStatus(readableDb, UploadState.NOT_UPLOADED, UploadState.IGNORED);
		return null;
	}

	protected void onCleanupFinished(Void nothing) {
		SplashActivity.startThrough(this.activity);
	}

}
