/*
 * Reapplies saved list state to the activity's file list. It clears every check, checks each saved
 * position, and scrolls back to the saved position. It does nothing if the list view is not set
 * yet.
 */
package com.ixvoza.cloud.ui.backup;

import java.util.Iterator;

class RestoreCheckedItemsRunnable
    implements Runnable
{
    final BackupSelectionActivity activity;

    RestoreCheckedItemsRunnable(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        if (activity.filesListView != null)
        {
            // Clearing first means rows that are not among the saved positions do not keep earlier
            // checks.
            activity.filesListView.clearChoices();
            if (activity.selectedPositions != null)
            {
                Iterator iterator = activity.selectedPositions.iterator();
                do
                {
                    if (!iterator.hasNext())
                        break;
                    int position = ((Integer)iterator.next()).intValue();
                    activity.filesListView.setItemChecked(position, true);
                } while (true);
            }
            // A saved scroll position of 0 or less leaves the list where it is.
            if (activity.scrollPosition > 0)
                activity.filesListView.setSelection(activity.scrollPosition);
        }
    }
}
