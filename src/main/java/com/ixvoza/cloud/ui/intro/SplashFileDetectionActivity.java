/*
 * Shows the last setup step. While file indexing is still running it shows a spinner and disables
 * choosing files; once indexing is done it starts a FileDetectionTask. refreshScanState runs on
 * each resume and on every FILE_SCAN_FINISHED event, so the screen updates when the scan ends.
 * showStorageUsage draws the detected file count and size against the account quota. Skip ends the
 * automatic upload setup, and choose files opens backup selection as part of the intro.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.backup.BackupSelectionActivity;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.views.CloudSpaceView;

public class SplashFileDetectionActivity extends BaseActivity implements View.OnClickListener
{
	private CloudSpaceView cloudSpaceView;
	private View scanSpinner;
	TextView titleView;
	TextView subtitleView;
	Button skipButton;
	Button chooseFilesButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.splash_file_detection_activity);
		cloudSpaceView = (CloudSpaceView) findViewById(R.id.splash_backup_status_view);
		scanSpinner = findViewById(R.id.splash_backup_status_view_scan_spinner);
		titleView = (TextView) findViewById(R.id.title);
		subtitleView = (TextView) findViewById(R.id.subtitle);
		skipButton = (Button) findViewById(R.id.skip_button);
		chooseFilesButton = (Button) findViewById(R.id.choose_files_button);
		chooseFilesButton.setOnClickListener(this);
		skipButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		refreshScanState();
	}
	
	@Override
	public void handleEvent(CloudEventType type, Bundle params)
	{
		// The base class handles the event before this screen reacts.
		super.handleEvent(type, params);
		switch (type)
		{
			case FILE_SCAN_FINISHED:
				refreshScanState();
				break;
		}
	}
	
	private void refreshScanState()
	{
		if (!getAppState().isIndexingDone())
		{
			cloudSpaceView.setVisibility(View.GONE);
			scanSpinner.setVisibility(View.VISIBLE);
			chooseFilesButton.setEnabled(false);
			titleView.setText(R.string.backup_scanning_title);
			subtitleView.setText(R.string.backup_scanning_message);
		}
		else
			new FileDetectionTask(this).execute();
	}
	
	void showStorageUsage(long uploadBytes, long quantity)
	{
		long used = getAppState().getUsageUsedSpace();
		long total = getAppState().getUsageTotalAmountSpace();
		// A total of zero or less hides the view, which also keeps the percentage below from
		// dividing by zero.
		if (total > 0)
		{
			// quantity is cast to int only to pick the plural form; the full long value is still
			// passed as a format argument.
			String detected = getResources().getQuantityString(R.plurals.backup_footer_choices_screen_descr_plural, (int) quantity,
				quantity,
				FileUtils.formatFileSize(this, uploadBytes),
				FileUtils.formatFileSize(this, total));
			// Percentage the quota would reach after the upload: 2 GB used plus 1 GB to upload on
			// a 10 GB plan gives 30, and the value can pass 100 when the upload does not fit.
			int progress = (int) ((used + uploadBytes) * 100 / total);
			cloudSpaceView.setVisibility(View.VISIBLE);
			cloudSpaceView.setStatus(progress, detected, getString(R.string.backup_status_used, FileUtils.getStorageUsagePercent()), FileUtils.formatFileSize(this, total));
		}
		else
		{
			cloudSpaceView.setVisibility(View.GONE);
		}
		scanSpinner.setVisibility(View.GONE);
	}

	/**
	 * Called when the user hits the skip or the choose files button.
	 *
	 * @param view the pressed button
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.skip_button:
				SettingsStore settings = getAppState();
				// Skipping marks backup setup as complete and stops the automatic upload setup
				// from being shown again.
				settings.setShowAutomaticUploadSetup(false);
				settings.setBackupSettingsComplete(true);
				// While indexing is unfinished, the skip time is stored and the splash restarts
				// routing; otherwise an UploadCleanupTask runs instead.
				if (!settings.isIndexingDone())
				{
					settings.setBackupSelectionSkippedTimestamp(System.currentTimeMillis());
					SplashActivity.startThrough(this);
				}
				else
				{
					new UploadCleanupTask(this).execute();
				}
				break;

			case R.id.choose_files_button:
				Intent choosefile = new Intent(this, BackupSelectionActivity.class);
				// Extras for BackupSelectionActivity: no sliding menu, and the screen runs as part
				// of the intro.
				choosefile.putExtra("SLIDING_MENU_ENABLED", false);
				choosefile.putExtra("part_of_intro", true);
				startActivity(choosefile);
				break;
		}
	}

}
