/*
 * Forwards each click on its view to the activity, asking it to open the photos pod by that pod's
 * view id.
 */
package com.ixvoza.cloud.ui.landing;

import android.view.View;

import com.ixvoza.cloud.R;

class PhotosPodClickListener implements View.OnClickListener {

    final LandingPageActivity activity;

    PhotosPodClickListener(final LandingPageActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final View v) {
        activity.openMediaPod(R.id.landing_page_cloud_photos_pod);
    }
}
