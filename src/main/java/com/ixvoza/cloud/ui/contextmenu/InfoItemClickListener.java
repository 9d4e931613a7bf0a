/*
 * Info entry of the context menu: returns the info item id as the activity result and closes the
 * menu.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

import com.ixvoza.cloud.R;

class InfoItemClickListener implements View.OnClickListener {

    final ContextMenu contextMenu;

    InfoItemClickListener(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    public void onClick(final View view) {
        contextMenu.setResult(R.id.context_menu_info_item);
        contextMenu.finish();
    }

}
