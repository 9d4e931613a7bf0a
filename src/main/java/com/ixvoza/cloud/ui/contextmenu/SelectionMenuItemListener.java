/*
 * Applies the popup choice to the host reached through the owning CountClickListener: select all
 * or deselect all, ignoring any other id.
 */
package com.ixvoza.cloud.ui.contextmenu;

import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.menu.MenuItemClickListener;

class SelectionMenuItemListener implements MenuItemClickListener {

    final CountClickListener owner;

    SelectionMenuItemListener(CountClickListener from) {
        this.owner = from;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all_menu_item:
                owner.host.selectAll();
                break;
            case R.id.deselect_all_menu_item:
                owner.host.deselectAll();
                break;
            default:
                break;
        }
        // Returns false for every item, so the click is reported as not consumed.
        return false;
    }
}
