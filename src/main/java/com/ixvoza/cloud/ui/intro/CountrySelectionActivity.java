/*
 * Lets the user pick a carrier country from all rows of the carrier table and reports the choice
 * back to the caller. onCreate builds a cursor-backed adapter and restores the chosen position and
 * list scroll state that onSaveInstanceState stored. The next button stores the chosen row's
 * tenant id and sets a fixed result code before finishing.
 */
package com.ixvoza.cloud.ui.intro;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierColumn;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CursorUtils;

public class CountrySelectionActivity extends BaseActivity {

    ListView countryList;

    Button nextButton;

    CountrySelectionAdapter countryAdapter = null;

    private Parcelable listState;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Assigned before super.onCreate, so the flag is already set while the base class runs its
        // own creation.
        loginCheckEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_selection_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nextButton = (Button) findViewById(R.id.country_selection_button);

        Cursor cursor = CarrierTable.queryAll(
                CloudApplication.getInstance().getSessionManager().getReadableDatabase());

        int countryId = -1;

        if (savedInstanceState != null) {
            countryId = savedInstanceState.getInt("COUNTRY_SELECTION_SELECTION_KEY", -1);
            listState = savedInstanceState.getParcelable("LIST_INSTANCE_STATE");
        }

        countryAdapter = new CountrySelectionAdapter(this, cursor, true);
        countryAdapter.setSelectedPosition(countryId);
        // With no saved selection the position is -1, so the button starts disabled.
        nextButton.setEnabled(countryId >= 0);

        countryList = (ListView) findViewById(R.id.country_selection_list);
        countryList.setAdapter(countryAdapter);

        if (listState != null) {
            countryList.onRestoreInstanceState(listState);
            listState = null;
        }

        // Runs after the list state restore and brings a saved selection past the first row into
        // view.
        if (countryId > 0) {
            countryList.smoothScrollToPosition(countryId);
        }

        OnItemClickListener itemClickListener = new CountrySelectionListener(this);
        countryList.setOnItemClickListener(itemClickListener);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putInt("COUNTRY_SELECTION_SELECTION_KEY",
                countryAdapter.getSelectedPosition());

        listState = countryList.onSaveInstanceState();
        outState.putParcelable("LIST_INSTANCE_STATE", listState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (countryAdapter != null) {
            // Hands the adapter a null cursor so it no longer holds the carrier query made in
            // onCreate.
            countryAdapter.changeCursor(null);
        }
    }

    public void onNextButtonClick(final View view) {

        int position = countryAdapter.getSelectedPosition();
        Cursor cursor = countryAdapter.getCursor();
        String tenantId = "unknown";

        // Settings change only when the adapter still has an open cursor that can move to the
        // selected row. Otherwise no result is set, so the caller gets the default cancelled
        // result, and analytics records the tenant as unknown.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)
                && position >= 0) {
            tenantId = cursor.getString(CarrierColumn.TENANT_ID.ordinal());
            SettingsStore prefs = CloudApplication.getInstance().getPreferences();
            prefs.setMccMnc(tenantId);
            // Storing a new tenant id also resets the local version. Result 23452345 is the code
            // FirstUsageActivity accepts for its country-selection request before it retries the
            // config update.
            prefs.resetCurrentLocalVersion();

            setResult(23452345);
        }
        finish();

        CursorUtils.close(cursor);
        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB01400, getScreenName(), new String[]{"country", tenantId});
    }

}
