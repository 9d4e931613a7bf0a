/*
 * Lets the user pick one of three auto-backup network modes with radio buttons, then moves on to
 * the next setup screen. The choice is stored as id 0, 1 or 2 in the settings store, and that id
 * is also the index into choiceButtons, so the stored value decides which button is checked.
 * Clicks update the store first and then redraw every button from it. The next-step button enables
 * or disables all backup types from the stored id and picks the following screen.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.BatteryNotifier;
import com.ixvoza.cloud.utils.CloudEventType;

public class SplashBackupChoicesActivity extends BaseActivity
{
    public SplashBackupChoicesActivity()
    {
        super();
    }

    /**
     * Index order matches the stored ids: 0 Wi-Fi and mobile network, 1 Wi-Fi only, 2 auto-backup
     * off.
     */
    private RadioButton[] choiceButtons = new RadioButton[3];

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_choices_backup_activity);
        bindChoiceButtons();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        refreshChoiceButtons();
    }

    public void onBackupChoicesRadioButtonClick(View v)
    {
        SettingsStore settings = getAppState();
        // Update the model, then refresh the controls
        switch (v.getId())
        {
            case R.id.views_choice_wifi_mobile_network:
            case R.id.radio_button_choice_wifi_mobile_network:
                // The battery warning is shown only for the two modes that turn backup on.
                BatteryNotifier.showBatteryWarning(this, CloudEventType.BATTERY_LEVEL_LOW);
                settings.setChoiceModeBackupId(0);
                break;
            case R.id.views_choice_wifi_only:
            case R.id.radio_button_choice_wifi_only:
                BatteryNotifier.showBatteryWarning(this, CloudEventType.BATTERY_LEVEL_LOW);
                settings.setChoiceModeBackupId(1);
                break;
            case R.id.views_choice_turnoff_autobackup:
            case R.id.radio_button_choice_turnoff_autobackup:
                settings.setChoiceModeBackupId(2);
                break;
        }
        refreshChoiceButtons();
    }


    private void bindChoiceButtons()
    {
        for (int i = 0; i < 3; i++)
        {
            if (i == 0)
            {
                choiceButtons[0] = (RadioButton)findViewById(R.id.radio_button_choice_wifi_mobile_network);
            }
            else if (i == 1)
            {
                choiceButtons[1] = (RadioButton)findViewById(R.id.radio_button_choice_wifi_only);
            }
            else if (i == 2)
            {
                choiceButtons[2] = (RadioButton)findViewById(R.id.radio_button_choice_turnoff_autobackup);
            }
        }
    }

    private void refreshChoiceButtons()
    {
        // Model data change, refresh controls if needed
        for (int i = 0; i < 3; i++)
        {
            choiceButtons[i].setChecked(false);
        }
        // The stored id indexes the array directly, so it must stay within 0 to 2.
        choiceButtons[getAppState().getChoiceModeBackupId()].setChecked(true);
    }

    /**
     * Called when the user hits the button to proceed to the next step when done.
     *
     * @param view the button view
     */
    public void onNextStepButtonClick(View view)
    {
        String networkName;
        // Modes 0 and 1 turn on all four backup types and continue to media type selection; mode 2
        // turns them off and skips to file detection; any other id only logs "unknown" and opens
        // no screen.
        switch (getAppState().getChoiceModeBackupId())
        {
            case 0:
                networkName = "wifi-mobile";
                setBackupEnabled(true);
                startActivity(new Intent(this, SplashMediaTypeBackupChoicesActivity.class));
                break;
            case 1:
                networkName = "wifi-only";
                setBackupEnabled(true);
                startActivity(new Intent(this, SplashMediaTypeBackupChoicesActivity.class));
                break;
            case 2:
                networkName = "off";
                setBackupEnabled(false);
                startActivity(new Intent(this, SplashFileDetectionActivity.class));
                break;
            default:
                networkName = "unknown";
                break;
        }
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00800, "auto-backup-network", networkName);
    }

    /**
     * Sets image, music, video and other-file backup together to the same value.
     */
    private void setBackupEnabled(final boolean enabled)
    {
        final SettingsStore s = getAppState();
        s.setAutobackupImageEnabled(enabled);
        s.setAutobackupMusicEnabled(enabled);
        s.setAutobackupVideoEnabled(enabled);
        s.setAutobackupOtherFileEnabled(enabled);
    }
}
