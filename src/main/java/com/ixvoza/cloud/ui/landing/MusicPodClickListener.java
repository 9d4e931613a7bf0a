package com.ixvoza.cloud.ui.landing;

import android.view.View;

import com.ixvoza.cloud.R;

/**
 * This click listener is responsible for handling the click over the music pod.
 */
class MusicPodClickListener implements View.OnClickListener {

    /**
     * The activity that holds the pod.
     */
    final LandingPageActivity activity;

    /**
     * This default constructor creates a new click listener for the music pod.
     * 
     * @param a The activity containing the pod that will be clicked.
     */
    MusicPodClickListener(final LandingPageActivity a) {
        super();
        activity = a;
    }

    @Override
    public void onClick(final View v) {
        // Passes the music pod id so openPod knows which pod to open. The clicked view itself is
        // not used.
        activity.openMediaPod(R.id.landing_page_cloud_music_pod);
    }
}
