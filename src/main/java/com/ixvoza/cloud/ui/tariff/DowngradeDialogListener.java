/*
 * Handles the downgrade dialog's positive button by passing the product name and id typed into its
 * two fields to ChooseTariffActivity.upgradeTariff.
 */
package com.ixvoza.cloud.ui.tariff;

import android.content.DialogInterface;
import android.widget.EditText;

class DowngradeDialogListener implements DialogInterface.OnClickListener {
    final ChooseTariffActivity activity;
    final EditText productId;
    final EditText productName;

    DowngradeDialogListener(ChooseTariffActivity activity, EditText productName, EditText productId) {
        this.activity = activity;
        this.productName = productName;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are read at click time, so their current contents are sent.
        activity.upgradeTariff(productName.getText().toString(), productId.getText().toString());
    }
}
