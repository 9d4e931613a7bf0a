/*
 * Shows the automatic backup information screen of the first-run intro, between the safe storage
 * screen and FirstUsageActivity. The Next button opens FirstUsageActivity; an intent carrying
 * NEXT_BUTTON_PRESSED triggers the same step on resume, and back presses are logged.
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
 * This activity shows information about automatic backups.
 *
 */
public class SplashscreenAutomaticUploadActivity extends BaseActivity
{
    public SplashscreenAutomaticUploadActivity()
    {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so it is already in place when the base onCreate runs.
        loginCheckEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_automatic_upload_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00500);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intent = getIntent();
        boolean fromVideoClick = intent.getBooleanExtra("NEXT_BUTTON_PRESSED", false);
        if (fromVideoClick)
        {
            // The extra is removed before acting so later resumes do not open the next screen
            // again.
            intent.removeExtra("NEXT_BUTTON_PRESSED");
            // Passes null because onNextButtonClick never reads its view.
            onNextButtonClick(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Keeps getIntent current so onResume sees the extras of the newest intent delivered to
        // this instance.
        setIntent(intent);
    }

    public void onNextButtonClick(View view)
    {
        startActivity(new Intent(this, FirstUsageActivity.class));
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00700);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00600);
    }
}
