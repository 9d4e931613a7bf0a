/*
 * Lets the user choose which content types are backed up automatically, with one checkbox per type
 * in a fixed four-slot array: 0 photos, 1 music, 2 videos, 3 other files. The checkbox state comes
 * from saved instance state after recreation, or from preferences on first start.
 * onSaveInstanceState keeps it across recreation. It is written to preferences only when OK is
 * pressed; cancel discards it. When the launching intent carries the force flag, OK is disabled
 * while no box is checked.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.VerifiableIntent;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.BatteryNotifier;
import com.ixvoza.cloud.utils.CloudEventType;

public class SettingsContentTypesBackup extends BaseActivity {
    private static final String SAVE_I_STATE_ID_ID_OTHER_FILE_BACKUP = "SAVE_I_STATE_ID_ID_OTHER_FILE_BACKUP";
    private static final String SAVE_I_STATE_ID_MEDIA_VIDEOS_BACKUP = "SAVE_I_STATE_ID_MEDIA_VIDEOS_BACKUP";
    private static final String SAVE_I_STATE_ID_MEDIA_MUSIC_BACKUP = "SAVE_I_STATE_ID_MEDIA_MUSIC_BACKUP";
    private static final String SAVE_I_STATE_ID_MEDIA_PHOTOS_BACKUP = "SAVE_I_STATE_ID_MEDIA_PHOTOS_BACKUP";

    /**
     * The slots are filled by bindCheckBoxes, and every other method relies on the fixed index
     * order, so indices and save keys must stay paired.
     */
    private CheckBox[] checkBoxes = new CheckBox[4];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_content_types_activity);
        // Without music, the music row and its divider are hidden, but slot 1 is still bound by
        // bindCheckBoxes.
        if (!getAppState().isShowMusic()) {
            findViewById(R.id.content_type_musics).setVisibility(View.GONE);
            findViewById(R.id.content_type_music_divider).setVisibility(View.GONE);
        }
        bindCheckBoxes();

        // Saved state takes priority over preferences, so toggles not yet saved survive recreation
        // such as rotation.
        if (savedInstanceState != null) {
            checkBoxes[0].setChecked(savedInstanceState.getBoolean(SAVE_I_STATE_ID_MEDIA_PHOTOS_BACKUP));
            checkBoxes[1].setChecked(savedInstanceState.getBoolean(SAVE_I_STATE_ID_MEDIA_MUSIC_BACKUP));
            checkBoxes[2].setChecked(savedInstanceState.getBoolean(SAVE_I_STATE_ID_MEDIA_VIDEOS_BACKUP));
            checkBoxes[3].setChecked(savedInstanceState.getBoolean(SAVE_I_STATE_ID_ID_OTHER_FILE_BACKUP));
        } else {
            restoreCheckBoxState();
        }

        // forceMinOneType is read only when the intent passes VerifiableIntent's check for the
        // extras that SettingsContentTypesBackupIntent lists; otherwise it stays false and
        // updateOkButton never changes the button.
        if (VerifiableIntent.hasRequiredExtras(getIntent(), new SettingsContentTypesBackupIntent(this, SettingsContentTypesBackupIntent.class))) {
            forceMinOneType = getIntent().getBooleanExtra("FORCE_SETTING_OF_MIN_ONE_TYPE_KEY", false);
        }

        for (CheckBox checkBox : checkBoxes) {
            checkBox.setOnClickListener(new ContentTypesBackupClickListener(this));
        }
        // Called again here because restoreCheckBoxState ran before forceMinOneType was set, when
        // updateOkButton still did nothing.
        updateOkButton();
    }

    private void stopScanning() {
        ScanningService.startBackup(false);
    }

    private boolean forceMinOneType = false;

    /**
     * With the force flag, OK is enabled only if at least one box is checked: all four unchecked
     * disables it, and checking photos enables it. Without the flag the button is left untouched,
     * and a missing OK button is skipped.
     */
    final void updateOkButton() {
        if (forceMinOneType) {
            boolean atLeastOneType = false;
            for (CheckBox checkBox : checkBoxes) {
                atLeastOneType = checkBox.isChecked() || atLeastOneType;
            }
            final Button okButton = (Button) findViewById(R.id.content_types_ok_button);
            if (okButton != null) {
                okButton.setEnabled(atLeastOneType);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are written out of slot order, but each key still pairs with the slot that onCreate
        // reads it back into.
        outState.putBoolean(SAVE_I_STATE_ID_MEDIA_PHOTOS_BACKUP, checkBoxes[0].isChecked());
        outState.putBoolean(SAVE_I_STATE_ID_MEDIA_VIDEOS_BACKUP, checkBoxes[2].isChecked());
        outState.putBoolean(SAVE_I_STATE_ID_MEDIA_MUSIC_BACKUP, checkBoxes[1].isChecked());
        outState.putBoolean(SAVE_I_STATE_ID_ID_OTHER_FILE_BACKUP, checkBoxes[3].isChecked());
    }

    /**
     * Tapping a row toggles the matching checkbox, and unknown ids change nothing; the OK state is
     * refreshed either way.
     */
    public void onClickedContentTypeChoice(View v) {
        switch (v.getId()) {
            case R.id.content_type_photos: {
                checkBoxes[0].setChecked(!checkBoxes[0].isChecked());
                break;
            }
            case R.id.content_type_musics: {
                checkBoxes[1].setChecked(!checkBoxes[1].isChecked());
                break;
            }
            case R.id.content_type_videos: {
                checkBoxes[2].setChecked(!checkBoxes[2].isChecked());
                break;
            }
            case R.id.content_type_other_files: {
                checkBoxes[3].setChecked(!checkBoxes[3].isChecked());
                break;
            }
            default: {
                break;
            }
        }
        updateOkButton();
    }

    /**
     * Each checkbox is mapped to its preference by view id rather than slot, so the writes follow
     * the id. atLeastOneType ends true if any box is checked.
     */
    public void onClickedSetContentTypeOkButton(View v) {
        boolean atLeastOneType = false;
        for (int i = 0; i < 4; i++) {
            final boolean typeEnabled = checkBoxes[i].isChecked();
            atLeastOneType = typeEnabled || atLeastOneType;
            final SettingsStore settings = CloudApplication.getInstance().getPreferences();
            switch (checkBoxes[i].getId()) {
                case R.id.type_photos_selected_checkbox:
                    settings.setAutobackupImageEnabled(typeEnabled);
                    break;
                case R.id.type_videos_selected_checkbox:
                    settings.setAutobackupVideoEnabled(typeEnabled);
                    break;
                case R.id.type_musics_selected_checkbox:
                    settings.setAutobackupMusicEnabled(typeEnabled);
                    break;
                case R.id.type_other_files_selected_checkbox:
                    settings.setAutobackupOtherFileEnabled(typeEnabled);
                    break;
            }

        }

        // Analytics reports the four values read back from getAppState() after the writes above.
        final SettingsStore settings = getAppState();
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06800, new String[]{"backup-pictures",
                Boolean.toString(settings.isAutobackupImageEnabled()),
                "backup-videos",
                Boolean.toString(settings.isAutobackupVideoEnabled()),
                "backup-music",
                Boolean.toString(settings.isAutobackupMusicEnabled()),
                "backup-other", Boolean.toString(settings.isAutobackupOtherFileEnabled())});

        // With at least one type chosen, if BatteryNotifier.showBatteryWarning returns true when
        // called with BATTERY_LEVEL_LOW, stopScanning calls ScanningService.startBackup(false).
        if (atLeastOneType) {
            if (BatteryNotifier.showBatteryWarning(this, CloudEventType.BATTERY_LEVEL_LOW)) {
                stopScanning();
            }
        }
        // The result is RESULT_OK whether or not any type was chosen.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Discards the toggles: nothing is written to preferences.
     */
    public void onClickedCancelButton(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Fills slots 0 to 3 with the photo, music, video and other-file checkboxes in that order; the
     * loop with index tests does the same as four direct assignments.
     */
    private void bindCheckBoxes() {
        for (int i = 0; i < 4; ++i) {
            if (i == 0) {
                checkBoxes[i] = (CheckBox) findViewById(R.id.type_photos_selected_checkbox);
            } else if (i == 1) {
                checkBoxes[i] = (CheckBox) findViewById(R.id.type_musics_selected_checkbox);
            } else if (i == 2) {
                checkBoxes[i] = (CheckBox) findViewById(R.id.type_videos_selected_checkbox);
            } else if (i == 3) {
                checkBoxes[i] = (CheckBox) findViewById(R.id.type_other_files_selected_checkbox);
            }
        }
    }

    /**
     * First-start path: loads each slot from the stored auto-backup preferences.
     */
    private void restoreCheckBoxState() {
        checkBoxes[0].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupImageEnabled());
        checkBoxes[1].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupMusicEnabled());
        checkBoxes[2].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupVideoEnabled());
        checkBoxes[3].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupOtherFileEnabled());
        updateOkButton();
    }
}
