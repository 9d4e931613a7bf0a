/*
 * Supplies rows for a country picker from a cursor. It inflates one row layout per item and writes
 * the row's name column into its TextView. One selected row is tracked by cursor position, and
 * binding marks only the matching row's text as selected. The setter does not redraw anything, so
 * callers must refresh the list after changing the selection.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.CarrierColumn;

public class CountrySelectionAdapter extends CursorAdapter {

    /**
     * -1 matches no cursor position, so no row shows as selected until a position is set.
     */
    private int selectedPosition = -1;

    public CountrySelectionAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(
                R.layout.country_selection_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Reads the column at the enum constant's ordinal, so the cursor's column order must match
        // CarrierColumn's declaration order.
        final String name = cursor.getString(CarrierColumn.NAME.ordinal());
        boolean selected = (cursor.getPosition() == selectedPosition);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(name);
        nameView.setSelected(selected);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

}
