/*
 * Shows a fixed customers-only screen with an up button and skips the base login check. It records
 * one analytics event when created and closes when the close button is clicked.
 */
package com.ixvoza.cloud.ui.intro;

import android.os.Bundle;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

public class CustomersOnlyActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        loginCheckEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.customers_only_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB10100);

    }

    public void onCloseButtonClicked(final View view) {
        finish();
    }

}
