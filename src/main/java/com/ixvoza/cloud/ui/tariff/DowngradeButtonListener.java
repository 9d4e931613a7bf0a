/*
 * Opens the downgrade dialog, id 0 in ChooseTariffActivity.onCreateDialog, when the button is
 * clicked.
 */
package com.ixvoza.cloud.ui.tariff;

import android.view.View;

class DowngradeButtonListener implements View.OnClickListener {
    final ChooseTariffActivity activity;

    DowngradeButtonListener(ChooseTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDialog(0);
    }
}
