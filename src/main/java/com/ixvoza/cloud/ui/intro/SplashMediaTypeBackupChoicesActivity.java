/*
 * Lets the user turn automatic backup of photos, videos, music and other files on or off with four
 * toggles; it follows the network choice screen. Each click writes that toggle's state to the
 * application preferences, and refreshToggles then redraws every toggle from those preferences, so
 * the stored values rather than the widgets decide what is shown. The continue button logs the
 * four choices and opens file detection. onResume closes the screen once the automatic upload
 * setup is no longer to be shown, for example after the file detection skip button cleared it.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

public class SplashMediaTypeBackupChoicesActivity extends BaseActivity
{
    public SplashMediaTypeBackupChoicesActivity()
    {
        super();
    }

    /**
     * Slot order is photos, music, videos, other files, which differs from the order of the click
     * switch; refreshToggles relies on this order.
     */
    private ToggleButton[] toggleButtons = new ToggleButton[4];

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_choices_media_types_backup_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hide the music toggle if needed
        if (!getAppState().isShowMusic())
        {
            // Only the music row and its divider are hidden; the toggle is still bound and
            // refreshed.
            findViewById(R.id.container_toggle_button_music_backup).setVisibility(View.GONE);
            findViewById(R.id.toggle_music_divider).setVisibility(View.GONE);
        }

        bindToggleButtons();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Show the stored toggle states
        refreshToggles(true, true);

        // Leave if the automatic upload setup is no longer to be shown
        if (!getAppState().isShowAutomaticUploadSetup())
        {
            finish();
        }
    }

    public void onMediaTypeBackupToggleButtonClick(View v)
    {
        // Clicks from views that are not toggles are ignored.
        if (v instanceof ToggleButton)
        {
            ToggleButton toggle = (ToggleButton)v;
            // Store the new state, then refresh the controls

            switch (v.getId())
            {
                case R.id.toggle_button_photos_backup:
                    CloudApplication.getInstance().getPreferences().setAutobackupImageEnabled(toggle.isChecked());
                    break;
                case R.id.toggle_button_videos_backup:
                    CloudApplication.getInstance().getPreferences().setAutobackupVideoEnabled(toggle.isChecked());
                    break;
                case R.id.toggle_button_music_backup:
                    CloudApplication.getInstance().getPreferences().setAutobackupMusicEnabled(toggle.isChecked());
                    break;
                case R.id.toggle_button_other_files_backup:
                    CloudApplication.getInstance().getPreferences().setAutobackupOtherFileEnabled(toggle.isChecked());
                    break;
            }
            refreshToggles(false, false);
        }
    }

    private void bindToggleButtons()
    {
        for (int i = 0; i < 4; i++)
        {
            if (i == 0)
            {
                toggleButtons[0] = (ToggleButton)findViewById(R.id.toggle_button_photos_backup);
            }
            else if (i == 1)
            {
                toggleButtons[1] = (ToggleButton)findViewById(R.id.toggle_button_music_backup);
            }
            else if (i == 2)
            {
                toggleButtons[2] = (ToggleButton)findViewById(R.id.toggle_button_videos_backup);
            }
            else if (i == 3)
                toggleButtons[3] = (ToggleButton)findViewById(R.id.toggle_button_other_files_backup);
        }
    }

    private void refreshToggles(boolean animate, boolean refreshLocalToggleButtonsState)
    {
        // Each slot is set from its own stored preference, following the index order from
        // bindToggleButtons.
        toggleButtons[0].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupImageEnabled());
        toggleButtons[1].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupMusicEnabled());
        toggleButtons[2].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupVideoEnabled());
        toggleButtons[3].setChecked(CloudApplication.getInstance().getPreferences().isAutobackupOtherFileEnabled());
    }

    public void onContinueButtonClick(View view)
    {
        final SettingsStore s = getAppState();
        // The logged values are read back from the settings store after the clicks have written
        // them.
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB01000,
                "backup-pictures", String.valueOf(s.isAutobackupImageEnabled()),
                "backup-videos", String.valueOf(s.isAutobackupVideoEnabled()),
                "backup-music", String.valueOf(s.isAutobackupMusicEnabled()),
                "backup-other", String.valueOf(s.isAutobackupOtherFileEnabled()));

        startActivity(new Intent(this, SplashFileDetectionActivity.class));
    }

}
