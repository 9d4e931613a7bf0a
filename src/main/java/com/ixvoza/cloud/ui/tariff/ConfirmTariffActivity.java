/*
 * Shows the tariff passed in the "extra_upgrade_tariff" intent extra and asks the user to confirm
 * it, with a disclaimer, an optional consent checkbox and an optional VAT line. The result starts
 * as cancelled. Only an UPGRADE_TARIFF_SUCCESSFUL event stores the new quota and the change time
 * in preferences, sets RESULT_OK and finishes, which makes the choosing screen reload. A failed
 * upgrade shows an error dialog. The upgrading flag, and with it the progress overlay, is saved
 * and restored across recreation.
 */
package com.ixvoza.cloud.ui.tariff;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.CloudEventType;

public class ConfirmTariffActivity extends BaseActivity {

    /**
     * Cleared on either upgrade result and saved under "save_state_upgrading", so the overlay
     * reappears after recreation while a request is pending.
     */
    boolean upgrading = false;
    /**
     * The extra must be present: a null value would throw at the first use of the capacity below.
     */
    TariffOption selectedTariff;
    /**
     * Dialog ids handled by onCreateDialog.
     */
    private static final int TARIFF_ACTIVITY_UPGRADE_ERROR = 0;
    private static final int TARIFF_ACTIVITY_CONNECTION_ERROR = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.upgrade_confirm_tariff);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Cancelled unless the upgrade succeeds
        this.setResult(RESULT_CANCELED);

        setTitleFromResource(R.string.choose_tariff_title);
        // Get the selected upgrade plan from the choose page
        selectedTariff = (TariffOption) getIntent().getSerializableExtra("extra_upgrade_tariff");
        // --- Upgrade to (tariff name) --- //
        TextView tariffName = (TextView) findViewById(R.id.upgrade_to);

        tariffName.setText(getResources().getString(R.string.confirm_tariff_upgrade_to_capacity, selectedTariff.getCapacity()));

        // Text consent checkbox
        SettingsStore preferences = CloudApplication.getInstance().getPreferences();
        // In implicit mode there is no checkbox and the button stays enabled; in explicit mode the
        // button starts disabled and the checkbox listener controls it.
        boolean implicitUpgrade = preferences.isTariffImplicitUpgrade();

        String termsLink = preferences.getVodafoneCloudTermsAndConditionsLink();

        CheckBox checkBox = (CheckBox) findViewById(R.id.disclaimer_checkbox);
        Button upgradeButton = (Button) findViewById(R.id.upgrade_button);

        TextView disclaimerMessage = (TextView) findViewById(R.id.disclaimer);
        String disclaimerMessageText;
        if (implicitUpgrade) {
            checkBox.setVisibility(View.GONE);
            // Both disclaimer strings take the same four arguments in the same order: capacity,
            // period, name and price.
            disclaimerMessageText = String.format(
                    getResources().getString(R.string.confirm_tariff_implicit_disclaimer),
                    selectedTariff.getCapacity(),
                    selectedTariff.getPeriod(),
                    selectedTariff.getName(),
                    selectedTariff.getPrice());
        } else {
            checkBox.setVisibility(View.VISIBLE);

            // Enable the button only when the checkbox is ticked
            upgradeButton.setEnabled(false);
            checkBox.setOnCheckedChangeListener(new ConfirmTariffCheckListener(this, upgradeButton));
            disclaimerMessageText = String.format(
                    getResources().getString(R.string.confirm_tariff_explicit_disclaimer),
                    selectedTariff.getCapacity(),
                    selectedTariff.getPeriod(),
                    selectedTariff.getName(),
                    selectedTariff.getPrice());

        }
        disclaimerMessage.setText(Html.fromHtml(disclaimerMessageText));
        // Tapping the disclaimer does something only when a non-empty terms link is configured.
        if (termsLink != null && termsLink.length() > 0) {
            disclaimerMessage.setOnClickListener(new ShareTariffClickListener(this));
        }

        // Show our VAT calculation if we have one
        String vatMessageString = preferences.getTariffConfirmationVatMessage();
        // The price is stripped of everything except digits, commas and dots, and commas become
        // dots. For example, "4,99 EUR" becomes 4.99, and an argument of 19000 gives 19000 × 4.99
        // / 100000 = 0.9481. A price like "1.234,56" becomes "1.234.56", fails to parse and yields
        // NaN.
        if (!TextUtils.isEmpty(vatMessageString)) {
            int vatArgumentCount = preferences.getTariffConfirmationVatArgumentCount();
            Object[] vatArguments = new Object[vatArgumentCount];
            for (int i = 0; i < vatArgumentCount; i++) {
                try {
                    vatArguments[i] = preferences.getTariffConfirmationVatArgument(i) * Double.parseDouble(selectedTariff.getPrice().replaceAll("[^0-9,\\.]*", "").replace(',', '.')) / 100000.0;
                } catch (Exception ex) {
                    vatArguments[i] = Double.NaN;
                }
            }
            // The array is passed as the varargs, so the message must use no more placeholders
            // than vatArgumentCount.
            String vatMessageCalculated = String.format(vatMessageString, vatArguments);

            TextView vatMessage = (TextView) findViewById(R.id.vat_message);
            vatMessage.setText(vatMessageCalculated);
            vatMessage.setVisibility(View.VISIBLE);
        }

        // --- Confirm button --- //

        upgradeButton.setOnClickListener(new UpgradeTariffClickListener(this));

        // The price is parsed as HTML so its entities are decoded, but formatting turns the
        // Spanned into plain text, so any styling is lost.
        upgradeButton.setText(getResources().getString(R.string.confirm_tariff_upgrade_to_capacity_for_price,
                selectedTariff.getCapacity(), Html.fromHtml(selectedTariff.getPrice())));

        // Restores only the progress overlay; no request is posted again.
        if (savedInstanceState != null) {
            upgrading = savedInstanceState.getBoolean("save_state_upgrading");

            this.showProgress(upgrading);
        }
    }

    void showProgress(boolean show) {
        FrameLayout progressBar = (FrameLayout) this.findViewById(R.id.progress_bar);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleEvent(CloudEventType type, Bundle bundle) {
        super.handleEvent(type, bundle);

        switch (type) {
            case UPGRADE_TARIFF_SUCCESSFUL:
                upgrading = false;
                this.showProgress(false);

                NotificationActivity.showWithNextScreen(
                        this,
                        R.string.choose_tariff_info_title,
                        R.string.confirm_tariff_successful_upgrade,
                        R.string.dialog_default_error_right,
                        null
                );

                // The value is unboxed to long; TariffItemClickListener opens this screen only for
                // tariffs whose quota is not null.
                long updatedQuota = selectedTariff.getQuota();

                SettingsStore preferences = CloudApplication.getInstance().getPreferences();
                preferences.setUsageTotalAmountSpace(updatedQuota);
                // Recording the change time makes ChooseTariffActivity treat tariffs as still
                // processing for the next minute.
                preferences.setTariffLastChangedTimestamp(System.currentTimeMillis());
                this.setResult(RESULT_OK);
                this.finish();
                break;
            case UPGRADE_TARIFF_FAILED:
                upgrading = false;
                this.showProgress(false);
                this.showDialog(TARIFF_ACTIVITY_UPGRADE_ERROR);
                break;
        }
    }

    /**
     * Both error dialogs share one layout and DialogStyle; they differ only in their strings and
     * in the listener on the single button.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View view;
        switch (id) {
            case TARIFF_ACTIVITY_UPGRADE_ERROR:
                String errorTitle = this.getResources().getString(R.string.confirm_tariff_unable_to_purchase);
                String errorMessage = this.getResources().getString(R.string.confirm_tariff_unable_to_purchase_message);
                view = this.getLayoutInflater().inflate(R.layout.upgrade_confirm_tariff_error_dialog, null);

                ((TextView) view.findViewById(R.id.title)).setText(errorTitle);
                ((TextView) view.findViewById(R.id.message)).setText(errorMessage);

                dialog = new Dialog(this, R.style.DialogStyle);

                Button closeButton = (Button) view.findViewById(R.id.button);
                closeButton.setOnClickListener(new CloseClickListener(this));
                dialog.setContentView(view);

                break;
            case TARIFF_ACTIVITY_CONNECTION_ERROR:
                String connectionError = this.getResources().getString(R.string.confirm_tariff_unable_to_connect);
                String connectionErrorMessage = this.getResources().getString(R.string.confirm_tariff_unable_to_connect_message);
                view = this.getLayoutInflater().inflate(R.layout.upgrade_confirm_tariff_error_dialog, null);
                ((TextView) view.findViewById(R.id.title)).setText(connectionError);
                ((TextView) view.findViewById(R.id.message)).setText(connectionErrorMessage);

                dialog = new Dialog(this, R.style.DialogStyle);
                Button cancelButton = (Button) view.findViewById(R.id.button);
                cancelButton.setOnClickListener(new CancelClickListener(this));

                dialog.setContentView(view);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("save_state_upgrading", upgrading);
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, since getActiveNetworkInfo returns null, and also
        // when that network is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
