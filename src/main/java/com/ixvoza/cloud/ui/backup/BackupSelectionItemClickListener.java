/*
 * Toggles a tapped row in the activity's set of checked IDs and keeps a running total of the
 * selected bytes. Adding an item starts the action mode if none exists and otherwise invalidates
 * it. Removing an item invalidates the mode, and removing the last one also finishes it. Every tap
 * ends with a call to the activity's onActionModeDestroyed.
 */
package com.ixvoza.cloud.ui.backup;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ixvoza.cloud.application.database.FileColumn;

class BackupSelectionItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final BackupSelectionActivity activity;

    BackupSelectionItemClickListener(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // For a cursor-backed list, the item at a position is the cursor moved to that row.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        // The ID is boxed as Long so it compares equal to entries in checkedItemIds.
        long itemId = cursor.getInt(FileColumn.ID.ordinal());
        long itemSize = cursor.getLong(FileColumn.FILE_SIZE.ordinal());
        if (activity.checkedItemIds.contains(Long.valueOf(itemId)))
        {
            activity.checkedItemIds.remove(Long.valueOf(itemId));
            // Subtracting on uncheck and adding on check keeps selectedSize the sum of the checked
            // rows, e.g. checking 3 MB and 2 MB gives 5 MB, and unchecking the 2 MB row leaves 3
            // MB.
            activity.selectedSize = activity.selectedSize - itemSize;
            if (activity.checkedItemIds.size() > 0)
                activity.actionMode.invalidate();
            else
            {
                activity.actionMode.invalidate();
                activity.actionMode.finish();
            }
        } else
        {
            activity.checkedItemIds.add(Long.valueOf(itemId));
            activity.selectedSize = itemSize + activity.selectedSize;
            if (activity.actionMode == null)
                activity.actionMode = activity.startActionMode(activity);
            else
                activity.actionMode.invalidate();
        }
        activity.onActionModeDestroyed();
    }
}
