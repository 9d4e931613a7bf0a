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
            // Deselecting relies on ending the action mode. checkedItemIds and selectedSize are not
            // touched here.
            menuClick.activity.actionMode.finish();
            break;

        case R.id.select_all_menu_item:
            for (int i = 0; i < menuClick.activity.filesListView.getCount(); i++)
                menuClick.activity.filesListView.setItemChecked(i, true);

            // checkedItemIds is replaced rather than extended, so it matches allItemIds exactly.
            // selectedSize is set to totalBytes instead of summing rows.
            menuClick.activity.checkedItemIds.clear();
            menuClick.activity.checkedItemIds.addAll(menuClick.activity.allItemIds);
            menuClick.activity.selectedSize = menuClick.activity.totalBytes;
            menuClick.activity.onActionModeDestroyed();
            AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06600);
            menuClick.activity.actionMode.invalidate();
            break;
        }
        // Returns false for every item.
        return false;
    }
}
