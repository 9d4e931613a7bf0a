/*
 * Counts the backup files that are not yet uploaded on a background thread and then fills the
 * splash file detection screen with the result. doInBackground reads the totals from the session
 * database through queryFileSummary. onPostExecute then passes them to showFileSummary on the UI
 * thread, which writes to the activity's title, subtitle, buttons and storage usage display.
 */
package com.ixvoza.cloud.ui.intro;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.filesystem.FileTypeInfo;
import com.ixvoza.cloud.application.filesystem.StoragePaths;

class FileDetectionTask extends AsyncTask<Void, Void, FileTypeInfo> {

	final SplashFileDetectionActivity activity;

	FileDetectionTask(SplashFileDetectionActivity activity) {
		this.activity = activity;
	}

	@Override
	protected FileTypeInfo doInBackground(Void... params) {
		return queryFileSummary(params);
	}

	@Override
	protected void onPostExecute(FileTypeInfo fileInfo) {
		showFileSummary(fileInfo);
	}

	protected FileTypeInfo queryFileSummary(Void... params) {
		final SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
		return BackupListDao.getNotUploadedTotals(db);
	}

	protected void showFileSummary(FileTypeInfo fileInfo) {
		// The detected branch needs both mounted external storage and a non-null result. If either
		// check fails, the else branch reports zero size and zero count, hides the choose button
		// and relabels the skip button as continue.
		if (StoragePaths.isExternalStorageMounted() && fileInfo != null) {
			if (fileInfo.getCount() > 0) {
				this.activity.titleView.setText(R.string.backup_files_detected_title);
				this.activity.subtitleView.setText(R.string.backup_files_detected_message);
				this.activity.chooseFilesButton.setEnabled(true);
			} else {
				this.activity.titleView.setText(R.string.backup_no_files_found_title);
				this.activity.subtitleView.setText(R.string.backup_no_files_found_message);
				this.activity.chooseFilesButton.setEnabled(false);
			}
			this.activity.showStorageUsage(fileInfo.getSize(), fileInfo.getCount());
		} else {
			this.activity.showStorageUsage(0, 0);
			this.activity.chooseFilesButton.setVisibility(View.GONE);
			this.activity.titleView.setText(R.string.backup_no_files_found_title);
			this.activity.subtitleView.setText(R.string.backup_no_files_found_message);
			this.activity.skipButton.setText(R.string.backup_button_continue);
		}
	}

}
