/*
 * Opens ChooseTariffActivity on click, with no extras and no result expected; the backup activity
 * is not finished and stays beneath it.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Intent;
import android.view.View;

import com.ixvoza.cloud.ui.tariff.ChooseTariffActivity;

class UpgradeClickListener implements View.OnClickListener {
    final BackupActivity activity;

    UpgradeClickListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.startActivity(new Intent(activity, ChooseTariffActivity.class));
    }
}
