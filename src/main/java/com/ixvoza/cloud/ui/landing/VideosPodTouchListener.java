/*
 * Opens the videos pod through the activity once a touch ends, and returns true for every event,
 * so the view's own touch handling never receives them.
 */
package com.ixvoza.cloud.ui.landing;

import android.view.MotionEvent;
import android.view.View;

import com.ixvoza.cloud.R;

class VideosPodTouchListener implements View.OnTouchListener {

    final LandingPageActivity activity;

    VideosPodTouchListener(final LandingPageActivity a) {
        this.activity = a;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.openMediaPod(R.id.landing_page_cloud_videos_pod);
        }
        // Consume the touch event.
        return true;
    }
}
