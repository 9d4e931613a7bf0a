/*
 * Shows a select/deselect popup anchored to the tapped button, with the activity registered to
 * hear when it closes. Item taps go to a SelectMenuItemClickListener that reaches the activity
 * through this listener's activity field.
 */
package com.ixvoza.cloud.ui.backup;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.menu.AnchoredPopupMenu;
import com.ixvoza.cloud.utils.ViewUtils;

class SelectMenuClickListener
    implements android.view.View.OnClickListener
{
    final BackupSelectionActivity activity;

    SelectMenuClickListener(BackupSelectionActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View btnSelectMenu)
    {
        AnchoredPopupMenu contextMenu = new AnchoredPopupMenu(activity, btnSelectMenu);
        Menu menu = contextMenu.getMenu();
        MenuInflater inflater = contextMenu.getMenuInflater();
        inflater.inflate(R.menu.select_deselect, menu);
        // Only the counts are compared, e.g. 5 checked out of 5 known IDs hides select-all, while
        // 4 out of 5 shows it.
        menu.findItem(R.id.select_all_menu_item).setVisible(activity.checkedItemIds.size() != activity.allItemIds.size());
        contextMenu.setCloseListener(activity);
        contextMenu.setItemClickListener(new SelectMenuItemClickListener(this));
        // The count view background is changed while the popup is shown. The activity is registered
        // above as the popup's close listener.
        ViewUtils.setBackgroundResource(activity.countView, R.drawable.abs__spinner_ab_default_holo_light);
        contextMenu.show();
    }
}
