/*
 * Reports a download choice to the owning ContextMenu by using the download item's resource id as
 * the result code, then finishes it.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

import com.ixvoza.cloud.R;

class DownloadClickListener implements View.OnClickListener {

    final ContextMenu owner;

    DownloadClickListener(com.ixvoza.cloud.ui.contextmenu.ContextMenu from) {
        this.owner = from;
    }

    @Override
    public void onClick(View v) {
        owner.setResult(R.id.context_menu_download_item);
        owner.finish();
    }
}
