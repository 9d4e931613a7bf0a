/*
 * First-run intro screen that logs its display and, on Next, opens the automatic upload
 * information screen.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

/**
 * This activity is shown only the first time the app is launched.
 *
 */
public class SplashscreenSafeStorageActivity extends BaseActivity
{
    public SplashscreenSafeStorageActivity()
    {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so it is in place when the base onCreate runs.
        loginCheckEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_safe_storage_activity);

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00300);
    }

    public void onNextButtonClick(View view)
    {
        startActivity(new Intent(this, SplashscreenAutomaticUploadActivity.class));
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00400);
    }
    
}
