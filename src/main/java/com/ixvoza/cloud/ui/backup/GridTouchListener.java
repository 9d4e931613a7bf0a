/*
 * Calls openBackupScreen when a touch lifts within the view's vertical bounds, so a drag ending
 * above or below does nothing. It returns true for every event, so the view's own touch handling
 * never runs.
 */
package com.ixvoza.cloud.ui.backup;

import android.view.MotionEvent;
import android.view.View;

class GridTouchListener implements View.OnTouchListener {
    final BackupActivity activity;

    GridTouchListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP) && (event.getY() >= 0) && (event.getY() <= view.getHeight())) {
            activity.openBackupScreen();
        }

        return true;
    }
}
