/*
 * Starts a tariff upgrade when clicked. It first shows progress and sets the activity's upgrading
 * flag, whether or not a network is available. When online, it posts UPGRADE_TARIFF to the service
 * with the selected tariff stored under the TARIFF_OPTION key. When offline, it shows dialog 1
 * instead.
 */
package com.ixvoza.cloud.ui.tariff;

import android.os.Bundle;
import android.view.View;

import com.ixvoza.cloud.utils.CloudEventType;

class UpgradeTariffClickListener implements View.OnClickListener {

    final ConfirmTariffActivity activity;

    UpgradeTariffClickListener(ConfirmTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showProgress(true);
        activity.upgrading = true;
        if (activity.isNetworkAvailable()) {
            Bundle data = new Bundle();
            data.putSerializable(CloudEventType.TARIFF_OPTION.toString(), activity.selectedTariff);
            activity.getEventBus().postToService(CloudEventType.UPGRADE_TARIFF, data);
        } else {
            activity.showDialog(1);
        }
    }

}
