/*
 * Click handler that closes the add-to-playlist activity without changing anything, by finishing
 * it when tapped.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class AddToPlaylistCancelListener implements View.OnClickListener {

    final AddToPlaylistActivity activity;

    AddToPlaylistCancelListener(AddToPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
