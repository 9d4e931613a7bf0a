/*
 * Launcher step that clears the optional-update flag, starts SplashActivity and finishes itself.
 * It then records a first-use analytics event and, on a run without cloud.db, stores the current
 * version name. Debug mode is on only between this activity's onResume and onPause.
 */
package com.ixvoza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.VersionUtils;

/**
 * Entry activity that forwards to the {@link SplashActivity}.
 */
public class EntryActivity extends Activity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final CloudApplication cloudApp = CloudApplication.getInstance();
        final SettingsStore settings = cloudApp.getPreferences();
        // The optional-update flag is reset on every launch through this entry point.
        settings.setOptionalUpdateShown(false);
        final Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        // finish() only schedules the close, so the analytics and version code below still run.
        finish();
        // We consider that if there is no DB it is the first use of the app
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00100, "First_use", String.valueOf(!getDatabasePath("cloud.db").exists()));
        // The version name is read on every launch but kept only by the check below.
        String versionName = VersionUtils.getVersionName(this);
        // The version name is stored only on a run without cloud.db, so it keeps the version the
        // app was first started with.
        if (!getDatabasePath("cloud.db").exists()) {
            CloudApplication.getInstance().getPreferences().setVersionName(versionName);
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with disableDebug in onPause, so debug stays on only while this activity is in
        // the foreground.
        CloudApplication.enableDebug();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        CloudApplication.disableDebug();
    }

}
