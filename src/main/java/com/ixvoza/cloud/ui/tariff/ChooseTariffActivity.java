/*
 * Lists the tariff options the user can switch to, under a header that shows the current quota and
 * the storage usage. loadTariffs asks the service for options through the event bus, and
 * handleEvent receives the reply, sorts it by quota and refreshes the adapter. Together, the
 * fetching, processing and fetchFailed flags decide the spinner and the text shown above the list.
 * If a tariff changed less than a minute ago, fetching is skipped and an "upgrading" message is
 * shown instead. Choosing a tariff opens the confirmation screen with request code 0, and an OK
 * result there reloads usage and tariffs. The list and all flags are saved and restored when the
 * activity is recreated.
 */
package com.ixvoza.cloud.ui.tariff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use this activity to show all the upgrade options available to the user
 * and allow him to upgrade or downgrade as needed.
 */
public class ChooseTariffActivity extends BaseActivity {

    /**
     * The list of selectable tariffs.
     */
    List tariffs = new ArrayList();
    /**
     * The adapter is notified each time tariffs is cleared or replaced.
     */
    private ChooseTariffAdapter tariffAdapter;
    /**
     * True while a request from the downgrade dialog is outstanding; it drives downgrade_progress
     * and survives recreation.
     */
    private boolean downgrading = false;
    /**
     * True from posting GET_TARIFF_OPTIONS until its success or failure event; while it is set,
     * the upgrade text is hidden.
     */
    private boolean fetching = false;
    /**
     * Set by loadTariffs when the last tariff change is less than a minute old; no fetch is posted
     * in that case.
     */
    private boolean processing = false;
    /**
     * Inflated in onCreate before the first updateUsageView call, which looks up all of its views
     * here.
     */
    private LinearLayout headerView;
    /**
     * Set by a failed fetch and cleared by a successful one; when the list is empty it selects the
     * "try later" message.
     */
    private boolean fetchFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upgrade_choose_tariff);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitleFromResource(R.string.choose_tariff_title);

        ListView listView = (ListView) findViewById(R.id.tariffs_list);
        // The header must exist before updateUsageView runs on the next line.
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.upgrade_choose_tariff_header, listView, false);
        updateUsageView();

        // Add this view so that we can populate it later
        listView.addHeaderView(headerView, null, false);

        tariffAdapter = new ChooseTariffAdapter(this);

        // Populate the list view. The adapter will provide access to
        // the tariff object.
        listView.setAdapter(tariffAdapter);
        // The listener gets the ListView so it can resolve positions with getItemAtPosition, which
        // accounts for the header row taking position 0.
        listView.setOnItemClickListener(new TariffItemClickListener(this, listView));

        boolean showDowngrade = CloudApplication.getInstance().getPreferences().isTariffShowDowngrade();

        // Downgrade button, enabled via config variable
        Button downgradeButton = (Button) findViewById(R.id.downgrade_button);
        // The downgrade button appears only when the stored preference enables it.
        if (showDowngrade) {
            downgradeButton.setVisibility(View.VISIBLE);

            downgradeButton.setOnClickListener(new DowngradeButtonListener(this));
        } else {
            downgradeButton.setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            // The saved list replaces the empty one, so no fetch is needed on a plain recreation.
            tariffs = (List) savedInstanceState.getSerializable(SAVE_STATE_TARIFFS);

            downgrading = savedInstanceState.getBoolean(SAVE_STATE_DOWNGRADING);
            this.showDowngradeProgress(downgrading);

            fetching = savedInstanceState.getBoolean(SAVE_STATE_FETCHING);
            processing = savedInstanceState.getBoolean("save_state_processing");
            // The restored processing flag may be stale: saved 30 s after a change and restored at
            // 90 s, the cache is no longer valid, so loadTariffs clears processing and fetches.
            if (processing && !this.isTariffCacheValid()) {
                loadTariffs();
            }
            fetchFailed = savedInstanceState.getBoolean(SAVE_STATE_ERROR_FETCHING_TARIFFS);
            // Restores the spinner state; apart from the loadTariffs call above, no request is
            // posted again here.
            this.showFetchProgress(fetching);
            this.updateUpgradeText();

        } else {
            loadTariffs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call in TariffItemClickListener.
        // ConfirmTariffActivity sets RESULT_OK only after a successful upgrade, and it stores the
        // change time first, so the loadTariffs call here shows the "upgrading" text instead of
        // fetching.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            updateUsageView();
            loadTariffs();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 0 is requested by DowngradeButtonListener. The platform keeps managed dialogs
            // once created, so later showings reuse the same two text fields.
            case 0:
                LayoutInflater li = getLayoutInflater();
                ScrollView layout = (ScrollView) li.inflate(R.layout.upgrade_choose_tariff_downgrade, null);

                EditText productName = (EditText) layout.findViewById(R.id.product_name);
                EditText productId = (EditText) layout.findViewById(R.id.product_id);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setTitle("Downgrade")
                        .setView(layout)
                        .setPositiveButton("Downgrade", new DowngradeDialogListener(
                                this, productName, productId))
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Called from the downgrade dialog with the typed name and id; note that TariffOption takes
     * the id first. The outcome arrives as UPGRADE_TARIFF_SUCCESSFUL or UPGRADE_TARIFF_FAILED in
     * handleEvent, and both clear downgrading.
     */
    void upgradeTariff(String name, String id) {
        showDowngradeProgress(true);
        downgrading = true;

        Bundle bundle = new Bundle();
        TariffOption tariffOption = new TariffOption(id, name);
        bundle.putSerializable(CloudEventType.TARIFF_OPTION.toString(), tariffOption);
        getEventBus().postToService(CloudEventType.UPGRADE_TARIFF, bundle);
    }

    private void updateUsageView() {
        SettingsStore preferences = CloudApplication.getInstance().getPreferences();
        long availableSpace = preferences.getUsageTotalAmountSpace();

        int  lowerUsageThreshold = preferences.getUsedStorageThresholdLower();
        int  upperUsageThreshold = preferences.getUsedStorageThresholdUpper();

        TextView nonFreeSpace = (TextView) headerView.findViewById(R.id.current_space);
        // The same formatted total is shown both in current_space and in storage_size.
        String availableSpaceAsString = FileUtils.formatFileSize(ChooseTariffActivity.this, availableSpace);
        nonFreeSpace.setText(
                Html.fromHtml(
                        String.format(
                                getResources().getString(R.string.choose_tariff_current_space
                                ), availableSpaceAsString
                        )
                )
        );

        TextView percentageUsed = (TextView) headerView.findViewById(R.id.percentage_used);
        int percent = FileUtils.getStorageUsagePercent();

        percentageUsed.setText(percent + "%");

        ((TextView) headerView.findViewById(R.id.storage_size)).setText(availableSpaceAsString);

        // The old drawable's bounds are read before the drawable is swapped, so updateProgressBar
        // can give them to the replacement.
        ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.backup_progress_bar);
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        // Colour bands: with a lower threshold of 70 and an upper of 90, 69 % is green, 85 % is
        // orange and 90 % or more is red.
        if (percent < lowerUsageThreshold) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_green));
        } else {
            if (percent < upperUsageThreshold) {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_orange));
            } else {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.backup_status_progressbar_style_red));
            }
        }
        updateProgressBar(progressBar, bounds, percent);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    static private final String SAVE_STATE_DOWNGRADING = "save_state_downgrading";
    static private final String SAVE_STATE_FETCHING = "save_state_fetching";
    static private final String SAVE_STATE_TARIFFS = "save_state_tariffs";
    static private final String SAVE_STATE_ERROR_FETCHING_TARIFFS = "save_state_error_fetching_tariffs";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast requires tariffs to be an ArrayList when state is saved.
        outState.putSerializable(SAVE_STATE_TARIFFS, (ArrayList) tariffs);
        outState.putBoolean(SAVE_STATE_DOWNGRADING, downgrading);
        outState.putBoolean(SAVE_STATE_FETCHING, fetching);
        outState.putBoolean("save_state_processing", processing);
        outState.putBoolean(SAVE_STATE_ERROR_FETCHING_TARIFFS, fetchFailed);
    }

    /**
     * True only when the last tariff change is under 60 000 ms old: changed at t, it is true at t
     * + 59 999 and false at t + 60 000.
     */
    private boolean isTariffCacheValid() {
        long lastTariffChange = getAppState().getTariffLastChangedTimestamp();

        return System.currentTimeMillis() - lastTariffChange < 60 * 1000;
    }

    private void loadTariffs() {
        // Start fetching the tariffs
        tariffs.clear();
        tariffAdapter.notifyDataSetChanged();

        // A tariff changed within the last minute may still be processing
        processing = isTariffCacheValid();
        if (processing) {
            // With processing set, no fetch is posted and the list stays empty under the
            // "upgrading" text.
            updateUpgradeText();

        } else {
            // The text stays hidden while fetching; updateUpgradeText shows it again when the
            // reply arrives.
            hideUpgradeText();

            this.showFetchProgress(true);
            fetching = true;
            getEventBus().postToService(CloudEventType.GET_TARIFF_OPTIONS, null);
        }
    }

    @Override
    public void handleEvent(CloudEventType type, Bundle bundle) {
        // The base class handles the event first, then this activity reacts to the tariff and
        // usage results.
        super.handleEvent(type, bundle);

        switch (type) {
            case GET_TARIFF_OPTIONS_SUCCESSFUL:
                tariffs = (List) bundle.getSerializable(CloudEventType.TARIFF_OPTIONS.toString());
                // Sorted in place by ascending quota before the adapter is notified.
                Collections.sort(tariffs, new TariffQuotaComparator(this));
                tariffAdapter.notifyDataSetChanged();

                this.showFetchProgress(false);
                fetching = false;
                fetchFailed = false;
                updateUpgradeText();
                break;
            case GET_TARIFF_OPTIONS_FAILED:
                NotificationActivity.showWithNextScreen(
                        this,
                        R.string.choose_tariff_error_title,
                        R.string.choose_tariff_unable_to_fetch_upgrade_plans,
                        R.string.dialog_default_error_right,
                        null
                );

                this.showFetchProgress(false);
                fetching = false;
                // The list was cleared by loadTariffs, so unless processing is set,
                // updateUpgradeText now picks the "no upgrades, try later" message.
                fetchFailed = true;
                updateUpgradeText();
                break;
            case UPGRADE_TARIFF_SUCCESSFUL:
                NotificationActivity.showWithNextScreen(
                        this,
                        R.string.choose_tariff_info_title,
                        R.string.choose_tariff_upgrade_successful,
                        R.string.dialog_default_error_right,
                        null
                );

                this.showDowngradeProgress(false);
                downgrading = false;

                // Reload the tariffs and request the updated usage
                loadTariffs();

                requestUsage();
                break;
            case UPGRADE_TARIFF_FAILED:
                NotificationActivity.showWithNextScreen(
                        this,
                        R.string.choose_tariff_error_title,
                        R.string.choose_tariff_upgrade_failed,
                        R.string.dialog_default_error_right,
                        null
                );

                this.showDowngradeProgress(false);
                downgrading = false;
                break;
            case USAGE_RETRIEVED_SUCCESSFUL:
                this.updateUsageView();
                break;
            case USAGE_RETRIEVED_FAIL:
                NotificationActivity.showWithNextScreen(
                        this,
                        R.string.choose_tariff_error_title,
                        R.string.choose_tariff_upgrade_usage_received_fail,
                        R.string.dialog_default_error_right,
                        null
                );
                break;
        }
    }

    private void requestUsage() {
        // Posted through the application's service queue rather than getEventBus; the reply is
        // handled by the USAGE_RETRIEVED cases above.
        CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.USAGE, null);
    }

    private void hideUpgradeText() {
        TextView textView = (TextView) findViewById(R.id.upgrade_text);
        textView.setVisibility(View.GONE);
    }

    /**
     * The text is hidden while fetching. Its message is chosen in this order: processing first,
     * then a non-empty list, then a failed fetch, then the plain "no upgrades" message.
     */
    private void updateUpgradeText() {

        TextView textView = (TextView) findViewById(R.id.upgrade_text);
        if (fetching) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        if (processing) {
            textView.setText(
                    Html.fromHtml(
                            getResources().getString(R.string.choose_tariff_upgrading)
                    )
            );
        } else if (tariffs.size() > 0) {
            // Set as plain text, while the other three messages are parsed as HTML.
            textView.setText(
                    getResources().getString(R.string.choose_tariff_upgrade_to_premium)
            );
        } else if (fetchFailed) {
            textView.setText(
                    Html.fromHtml(
                            getResources().getString(R.string.choose_tariff_no_upgrades_available_try_later)
                    )
            );
        } else {
            textView.setText(
                    Html.fromHtml(
                            getResources().getString(R.string.choose_tariff_no_upgrades_available)
                    )
            );
        }
    }

    private void showFetchProgress(boolean show) {
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progress);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showDowngradeProgress(boolean show) {
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.downgrade_progress);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adjust progress bar position
     */
    static public void updateProgressBar(
            ProgressBar progressBar,
            Rect bounds, int percent) {
        progressBar.setVisibility(View.VISIBLE);
        // Gives a drawable that was just replaced the bounds of the previous one, so it is drawn
        // at the same size.
        progressBar.getProgressDrawable().setBounds(bounds);
        progressBar.setProgress(percent);
        // setProgress does nothing when the value is unchanged, so stepping up by one and back
        // forces the progress drawable to update to the new value.
        progressBar.setProgress(progressBar.getProgress() + 1);
        progressBar.setProgress(progressBar.getProgress() - 1);
    }

}
