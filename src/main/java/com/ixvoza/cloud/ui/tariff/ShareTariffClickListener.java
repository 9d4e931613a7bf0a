/*
 * Opens the terms-and-conditions link, taken from the activity's app state, in a browser when
 * clicked.
 */
package com.ixvoza.cloud.ui.tariff;

import android.view.View;

import com.ixvoza.cloud.utils.BrowserLauncher;

class ShareTariffClickListener implements View.OnClickListener {

    final ConfirmTariffActivity activity;

    ShareTariffClickListener(ConfirmTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String domain = activity.getAppState().getVodafoneCloudTermsAndConditionsLink();
        BrowserLauncher.open(activity, domain);
    }

}
