/*
 * Ends the tariff confirmation screen on any click by calling finish on the activity given at
 * construction.
 */
package com.ixvoza.cloud.ui.tariff;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final ConfirmTariffActivity activity;

    CancelClickListener(ConfirmTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }

}
