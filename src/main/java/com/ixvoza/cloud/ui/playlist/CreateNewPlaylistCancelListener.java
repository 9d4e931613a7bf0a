/*
 * Click handler that closes the create-playlist activity by finishing it, leaving nothing created.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class CreateNewPlaylistCancelListener implements View.OnClickListener {

    final CreateNewPlaylistActivity activity;

    CreateNewPlaylistCancelListener(CreateNewPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
