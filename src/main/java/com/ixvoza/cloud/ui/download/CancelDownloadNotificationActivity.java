/*
 * Notification screen whose right button handles cancelling a background download, which is
 * identified by the download_id and file extras of the launching intent.
 */
package com.ixvoza.cloud.ui.download;

import android.content.Intent;
import android.view.View;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.download.DownloadNotifier;
import com.ixvoza.cloud.ui.intro.NotificationActivity;

import java.io.File;

/**
 * An activity that lets user to cancel a background download process.
 */
public class CancelDownloadNotificationActivity extends NotificationActivity {

    @Override
    public void onRightButtonClick(View v) {
        final Intent i = getIntent();
        final String contentId = i.getStringExtra("download_id");
        final File file = (File) i.getSerializableExtra("file");

        // Sets the content's flag to true, then shows the download-failed notification for the
        // file before the screen finishes.
        CloudApplication.getInstance().getContentManager().updateFlag(contentId, true);

        new DownloadNotifier(this).showDownloadFailed(file, contentId);
        finish();
    }

}
