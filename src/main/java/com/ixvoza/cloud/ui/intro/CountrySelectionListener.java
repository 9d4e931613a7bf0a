/*
 * Handles taps in the country list by storing the tapped position in the activity's adapter,
 * redrawing the visible rows so the highlight moves, and enabling the activity's next button.
 */
package com.ixvoza.cloud.ui.intro;

import android.view.View;
import android.widget.AdapterView;

class CountrySelectionListener implements AdapterView.OnItemClickListener {

    final CountrySelectionActivity activity;

    CountrySelectionListener(CountrySelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.countryAdapter.setSelectedPosition(position);
        // The adapter's setter does not redraw, so this call is what makes the new selection
        // visible.
        activity.countryList.invalidateViews();
        activity.nextButton.setEnabled(true);
    }
}
