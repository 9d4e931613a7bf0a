/*
 * Handles a tap on a tariff row. ConfirmTariffActivity is opened only when the tariff has a quota
 * larger than the space already used; otherwise a notice says the tariff is unavailable. Opening
 * the confirmation screen also records an analytics event with the current and selected quotas.
 */
package com.ixvoza.cloud.ui.tariff;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class TariffItemClickListener implements AdapterView.OnItemClickListener {
    final ListView listView;
    final ChooseTariffActivity activity;

    TariffItemClickListener(ChooseTariffActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long selectedItemObject) {
        // The row is resolved through the ListView so the header at position 0 is accounted for.
        TariffOption upgradeId = (TariffOption) listView.getItemAtPosition(position);

        long usedSpace = activity.getAppState().getUsageUsedSpace();
        Long quota = upgradeId.getQuota();
        // The comparison is strict: with 10 GB used, a 10 GB quota is refused, and a null quota is
        // refused as well.
        if (quota != null && usedSpace < quota) {
            Intent intent = new Intent(activity, ConfirmTariffActivity.class);
            intent.putExtra("extra_upgrade_tariff", upgradeId);
            // Request code 0 is what ChooseTariffActivity.onActivityResult checks for.
            activity.startActivityForResult(intent, 0);

            long oldQuota = activity.getAppState().getUsageTotalAmountSpace();
            long selectedQuota = upgradeId.getQuota();

            AnalyticsUtils.trackEvent(
                    AnalyticsEvent.MOB06900,
                    new String[]{
                            "old-quota", String.valueOf(oldQuota),
                            "new-quota", String.valueOf(selectedQuota)});
        } else {
            NotificationActivity.showWithNextScreen(
                    activity,
                    R.string.choose_tariff_disabled_title,
                    R.string.choose_tariff_disabled_message,
                    R.string.dialog_default_error_right,
                    null
            );
        }
    }
}
