/*
 * Forwards every click on its view straight to the activity's openBackupScreen, with no checks and
 * no state of its own.
 */
package com.ixvoza.cloud.ui.backup;

import android.view.View;

class ArrowClickListener implements View.OnClickListener {
    final BackupActivity activity;

    ArrowClickListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.openBackupScreen();
    }
}
