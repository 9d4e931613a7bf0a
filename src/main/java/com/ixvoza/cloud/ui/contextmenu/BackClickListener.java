/*
 * Click listener that sends any click on its view to the owning ContextMenu's onBackPressed, so
 * the view acts as a back button.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final ContextMenu owner;

    BackClickListener(com.ixvoza.cloud.ui.contextmenu.ContextMenu from) {
        this.owner = from;
    }

    @Override
    public void onClick(View v) {
        owner.onBackPressed();
    }
}
