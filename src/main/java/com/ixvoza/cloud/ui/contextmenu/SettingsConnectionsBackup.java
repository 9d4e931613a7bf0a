/*
 * Lets the user choose which connections auto-backup may use, or turn it off. The stored choice id
 * (0, 1 or 2) doubles as the index into choiceButtons, which onResume re-checks from preferences.
 * A click stores the new id, cancels uploads or checks the battery depending on the choice, and
 * logs an analytics event. It then clears upload status when leaving the off mode, or else
 * finishes. If no content type is enabled while backup stays on, the content-types screen opens.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.BatteryNotifier;
import com.ixvoza.cloud.utils.CloudEventType;

public class SettingsConnectionsBackup extends BaseActivity {

	/**
	 * Sent as KEY_CANCEL_AND_IGNORE when switching to Wi-Fi only cancels uploads.
	 */
	private static final boolean NOT_TAKE_CHOICE_MODE_EXCEPTION = false;

	/**
	 * Indexed by the stored choice id: 0 Wi-Fi plus mobile, 1 Wi-Fi only, 2 auto-backup off.
	 */
	private RadioButton[] choiceButtons = new RadioButton[3];

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_connections_activity);
		bindChoiceButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		selectCurrentChoice();
	}

	private void bindChoiceButtons() {
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				choiceButtons[0] = (RadioButton) findViewById(R.id.choice_wifi_mobile_network);
			} else if (i == 1) {
				choiceButtons[1] = (RadioButton) findViewById(R.id.choice_wifi_only);
			} else if (i == 2) {
				choiceButtons[2] = (RadioButton) findViewById(R.id.choice_turnoff_autobackup);
			}
		}
	}

	private void selectCurrentChoice() {
		for (int i = 0; i < 3; i++) {
			choiceButtons[i].setChecked(false);
		}

		// The stored id is used directly as an index, so it must stay within 0..2.
		int choiceModeBackup = CloudApplication.getInstance().getPreferences().getChoiceModeBackupId();
		choiceButtons[choiceModeBackup].setChecked(true);
	}

	/** This callback is defined in xml */
	public void onBackupChoicesRadioButtonClick(View view) {
		if (view instanceof RadioButton) {
			RadioButton radioButton = (RadioButton) view;
			int selectedId = radioButton.getId();
			String connection = null;
			SettingsStore prefs = getAppState();
			int prevChoiceMode = prefs.getChoiceModeBackupId();

			switch (selectedId) {
				case R.id.choice_wifi_mobile_network:
					prefs.setChoiceModeBackupId(0);
					stopScanningIfLowBattery();
					connection = "wifi-mobile";
					break;
				case R.id.choice_wifi_only:
					prefs.setChoiceModeBackupId(1);
					// Switching to Wi-Fi only while on a mobile connection cancels uploads at
					// once; otherwise only the low-battery check runs.
					if (CloudApplication.getInstance().getNetworkStateManager().isMobileConnected(this)) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("KEY_CANCEL_AND_IGNORE", NOT_TAKE_CHOICE_MODE_EXCEPTION);
						CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.CANCEL_UPLOADS, bundle);
					} else {
						stopScanningIfLowBattery();
					}
					connection = "wifi-only";
					break;
				case R.id.choice_turnoff_autobackup:
					prefs.setChoiceModeBackupId(2);
					connection = "off";
					CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.CANCEL_UPLOADS, new Bundle());
					break;
			}
			// connection stays null if the clicked id matches none of the three buttons.
			AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06700, new String[]{"auto-backup-network", connection});

			selectCurrentChoice();

			//auto-backup has just been switched back on from "off"
			if (prevChoiceMode == 2 && prevChoiceMode != prefs.getChoiceModeBackupId()) {
				// Leaving the off mode runs ClearUploadStatusTask instead of finishing here; every
				// other change closes the screen at once.
				new ClearUploadStatusTask(this).execute();
			} else {
				finish();
			}

			// Runs after finish() too, so the content-types screen can still start as this one
			// closes.
			openContentTypesIfNeeded();
		}
	}

	private void stopScanningIfLowBattery() {
		// Starts the backup scan with false only when BatteryNotifier reports that it showed a
		// low-battery warning.
		if (BatteryNotifier.showBatteryWarning(this, CloudEventType.BATTERY_LEVEL_LOW)) {
			ScanningService.startBackup(false);
		}
	}

	private void openContentTypesIfNeeded() {
		SettingsStore prefs = getAppState();

		boolean discriminant = prefs.isAutobackupImageEnabled();
		discriminant = discriminant || prefs.isAutobackupMusicEnabled();
		discriminant = discriminant || prefs.isAutobackupVideoEnabled();
		discriminant = discriminant || prefs.isAutobackupOtherFileEnabled();

		// Opens content-types settings, forcing at least one type, only when backup is not off and
		// none of image, music, video or other is enabled.
		if (!discriminant && 2 != prefs.getChoiceModeBackupId()) {
			startActivity(new SettingsContentTypesBackupIntent(this, SettingsContentTypesBackup.class).putExtra("FORCE_SETTING_OF_MIN_ONE_TYPE_KEY", true));
		}
	}
}
