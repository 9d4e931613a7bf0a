/*
 * Asks the user to confirm logout. Cancel closes the screen; confirm hides the content, shows a
 * spinner and posts a LOGOUT event to the UI queue, and each choice is tracked in analytics. The
 * loggingOut flag is saved across recreation, so a recreated screen keeps showing the spinner
 * instead of the prompt.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

public class SettingsLogoutActivity extends BaseActivity {
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private boolean loggingOut = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_logout_activity);
        progressBar = (ProgressBar) findViewById(R.id.spinner);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        if (savedInstanceState != null) {
            loggingOut = savedInstanceState.getBoolean("STATE_LOGGING_OUT");
        }
        // Restores the logging-out view after recreation; when not logging out, only the spinner
        // is hidden and the content keeps its layout visibility.
        if (loggingOut) {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_LOGGING_OUT", loggingOut);
    }

    public void onClickedCancelButton(View view) {
        finish();
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08900);
    }

    public void onClickedLogoutConfirmButton(View view) {
        loggingOut = true;
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        // Posts LOGOUT with no data; this method does not finish the screen.
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08800);
    }
}
