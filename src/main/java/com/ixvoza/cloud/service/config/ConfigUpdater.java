package com.ixvoza.cloud.service.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.MediaMountedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.ScanType;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.DailyScanAlarmReceiver;
import com.ixvoza.cloud.utils.DailyScanAlarmSetter;
import com.ixvoza.cloud.utils.FileSystemObserverService;
import com.ixvoza.cloud.utils.ReceiverToggler;
import com.ixvoza.cloud.utils.SimInfo;
import com.ixvoza.lib.sec.SecLib;

/**
 * This class is the orchestrator for config loading procedure
 */
public class ConfigUpdater implements ConfigListener {
    /**
     * Only the base and local steps are exposed here; the global step is chained from the base
     * config callback.
     */
    private ConfigLoadStep fetcher = null;

    public ConfigUpdater() {
        fetcher = new ConfigFetcher();
    }

    /**
     * Runs after base and global config are stored, or at once when the global version is current.
     * A SIM change logs out a signed-in user, but the config run still continues.
     */
    @Override
    public void onConfigStart() {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();

        if (SimInfo.checkSimChanged()) {
            LoginState state = store.getRegistrationState();
            if (state == LoginState.LOGGED_IN
                    || state == LoginState.LOGGED_IN_REFRESH_REQUIRED
                    ) {
                CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
            }
        }


        // Without an MCC/MNC no OpCo can be resolved for the local config, so the run stops at
        // partial success. Neither onConfigComplete nor onConfigFailed runs, so SecLib settings
        // are not applied on this path.
        if (TextUtils.isEmpty(store.getMccMnc())) {
            application.getUiQueue().postToUi(CloudEventType.UPDATE_CONFIG_PARTIAL_SUCCESS, null);
        } else {
            fetcher.fetchLocalConfig(this);
        }
    }

    /**
     * Final step, reached after the local config is loaded or when its stored version is already
     * current. The image loader and locale are set up before success is posted to the UI.
     */
    @Override
    public void onConfigComplete() {
        CloudApplication.getInstance().initImageLoader();

        CloudApplication application = CloudApplication.getInstance();

        application.updateLocale(null);

        application.getUiQueue().postToUi(CloudEventType.UPDATE_CONFIG_FULL_SUCCESS, null);

        SettingsStore store = application.getPreferences();

        // initialize File System Observer Service
        application.startService(new Intent(application, FileSystemObserverService.class));

        // Initialize and set alarm for the service that schedules a daily file system scan
        // using the start time & random delay configuration parameters
        int startTime = store.getFileSystemDailyScanStartTime();
        int randomDelay =  store.getFileSystemDailyScanRandomDelay();
        // Rescheduled on every completed run, not only the first one.
        DailyScanAlarmSetter.scheduleDailyScan(application.getApplicationContext(), startTime, randomDelay);

        // enable BroadcastReceivers to start the service automatically
        if (LoginState.FIRST_TIME  == store.getRegistrationState() ) {
            // Receivers and the first full scan start only while registration is still FIRST_TIME.
            ReceiverToggler.enableReceiver(BatteryLevelChangedBroadcastReceiver.class);
            ReceiverToggler.enableReceiver(MediaMountedBroadcastReceiver.class);
            ReceiverToggler.enableReceiver(DailyScanAlarmReceiver.class);

            Intent intent = new Intent(application, ScanningService.class);
            // The scan type is sent as its ordinal under the BACKGROUND_JOB key, so reordering
            // ScanType changes what the service receives.
            intent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.FIRST_SCAN.ordinal());
        	application.startService(intent);
        }

        /* setup enterprise library */
        SecLib.setRoamingEnabled(store.isAllowBackupInRoaming());
        SecLib.setLogEnabled(store.isSeclibEnabled());
    }

    /**
     * Posts the code and message to the UI, then still applies the stored SecLib settings, so
     * roaming and logging follow the last saved config.
     */
    @Override
    public void onConfigFailed(ConfigException exception) {

        Bundle data = new Bundle();

        data.putInt(CloudEventType.UPDATE_CONFIG_ERROR_CODE.toString(), exception.getCode());
        data.putString(CloudEventType.UPDATE_CONFIG_ERROR_MESSAGE.toString(), exception.getMessage());

        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.UPDATE_CONFIG_FAILED, data);

        /* setup enterprise library */
        SettingsStore store = CloudApplication.getInstance().getPreferences();
        SecLib.setRoamingEnabled(store.isAllowBackupInRoaming());
        SecLib.setLogEnabled(store.isSeclibEnabled());

    }

    /**
     * If it is RE-TRY, Reset mnc as null so that the configBase is retried
     *
     * @param isRetry boolean to check re-try config update
     */

    public void restartConfigUpdate(boolean isRetry) {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();
        // open the database before the config is fetched
        application.getSessionManager().getReadableDatabase();

        /*
        * remove the MNC value if the configBase has to be called;
        * the MNC value is used in configLocal to get the OPCO
        */

        if (isRetry) {
            // With MCC/MNC cleared, onConfigStart reports partial success instead of fetching
            // local config, unless a value is stored again before it runs.
            store.setMccMnc(null);
        }
        // Every restart begins at the base step; global and local follow from the callbacks.
        fetcher.fetchBaseConfig(this);
    }
}
