/*
 * Forwards every click on the view it is attached to to the activity, asking it to open the files
 * pod.
 */
package com.ixvoza.cloud.ui.landing;

import android.view.View;

import com.ixvoza.cloud.R;

class FilesPodClickListener implements View.OnClickListener {
    final LandingPageActivity activity;

    FilesPodClickListener(final LandingPageActivity a) {
        super();
        activity = a;
    }

    @Override
    public void onClick(final View view) {
        activity.openMediaPod(R.id.landing_page_cloud_file_pod);
    }
}
