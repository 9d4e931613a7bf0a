/*
 * Closes the tariff confirmation screen on any click by finishing the activity it was built with.
 */
package com.ixvoza.cloud.ui.tariff;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final ConfirmTariffActivity activity;

    CloseClickListener(ConfirmTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }

}
