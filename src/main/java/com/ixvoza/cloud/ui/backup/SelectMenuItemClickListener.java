package com.ixvoza.cloud.ui.backup;

import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class SelectMenuItemClickListener
    implements com.ixvoza.cloud.menu.MenuItemClickListener
{
    final SelectMenuClickListener menuClick;

    SelectMenuItemClickListener(SelectMenuClickListener menuClick)
    {
        this.menuClick = menuClick;
    }

    public boolean onMenuItemClick(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.deselect_all_menu_item:
            // Deselecting relies on ending the action mode. checkedIds and selectedSize are not
            // touched here.
            menuClick.activity.actionMode.finish();
            break;

        case R.id.select_all_menu_item:
            for (int i = 0; i < menuClick.activity.listView.getCount(); i++)
                menuClick.activity.listView.setItemChecked(i, true);

            // checkedIds is replaced rather than extended, so it matches allIds exactly.
            // selectedSize is set to allSize instead of summing rows.
            menuClick.activity.checkedIds.clear();
            menuClick.activity.checkedIds.addAll(menuClick.activity.allIds);
            menuClick.activity.selectedSize = menuClick.activity.allSize;
            menuClick.activity.updateSelectionTitle();
            AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06600);
            menuClick.activity.actionMode.invalidate();
            break;
        }
        // Returns false for every item.
        return false;
    }
}
