/*
 * Delete entry of the context menu: returns the delete item id as the activity result and closes
 * the menu.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

import com.ixvoza.cloud.R;

class DeleteItemClickListener implements View.OnClickListener {

    final ContextMenu contextMenu;

    DeleteItemClickListener(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    public void onClick(final View view) {
        contextMenu.setResult(R.id.context_menu_delete_item);
        contextMenu.finish();
    }

}
