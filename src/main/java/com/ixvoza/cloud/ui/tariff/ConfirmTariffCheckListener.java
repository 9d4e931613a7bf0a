/*
 * Keeps a button's enabled state in step with a compound button, such as a terms checkbox.
 */
package com.ixvoza.cloud.ui.tariff;

import android.widget.Button;
import android.widget.CompoundButton;

class ConfirmTariffCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ConfirmTariffActivity activity;

    final Button button;

    ConfirmTariffCheckListener(ConfirmTariffActivity activity, Button buttonToChangeState) {
        this.activity = activity;
        this.button = buttonToChangeState;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Unchecking disables the button again, so the button is enabled only while the box is
        // checked.
        button.setEnabled(checked);
    }

}
