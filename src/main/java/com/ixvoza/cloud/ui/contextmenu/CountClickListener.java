/*
 * Opens a select-all / deselect-all popup anchored to the tapped counter. Select-all is hidden
 * when the host reports that everything is already selected. Choices go to
 * SelectionMenuItemListener, which reaches the host through this listener's host field.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.menu.AnchoredPopupMenu;
import com.ixvoza.cloud.utils.ViewUtils;

class CountClickListener implements View.OnClickListener {
    final ContextActionCallback callback;
    final SelectionHost host;
    final TextView countView;

    CountClickListener(ContextActionCallback callback, SelectionHost host, TextView count) {
        this.callback = callback;
        this.host = host;
        this.countView = count;
    }

    @Override
    public void onClick(View v) {
        final AnchoredPopupMenu menu = new AnchoredPopupMenu(callback.activity, v);
        final Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.select_deselect, menuItems);
        // Only select-all is hidden conditionally; deselect-all stays in whatever state the menu
        // resource gives it.
        menuItems.findItem(R.id.select_all_menu_item).setVisible(!host.isAllSelected());
        menu.setItemClickListener(new SelectionMenuItemListener(this));
        // Gives the count view the action-bar spinner background before the popup shows.
        ViewUtils.setBackgroundResource(countView, R.drawable.abs__spinner_ab_default_holo_light);
        menu.show();
    }
}
