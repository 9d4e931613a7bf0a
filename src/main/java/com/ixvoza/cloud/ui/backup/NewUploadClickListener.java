/*
 * Opens BackupSelectionActivity with the activity's tablet-layout flag as SLIDING_MENU_ENABLED. No
 * part_of_intro extra is passed, so that screen reads false and runs outside the intro.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Intent;
import android.view.View;

class NewUploadClickListener implements View.OnClickListener {
    final BackupActivity activity;

    NewUploadClickListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        Intent intent = new Intent(activity, BackupSelectionActivity.class);
        intent.putExtra("SLIDING_MENU_ENABLED", activity.isTabletLayout);
        activity.startActivity(intent);
    }
}
