/*
 * Drives DownloadNotifier against Robolectric's notification manager and follows one download's
 * notification through its life. The progress notification is posted under the download id as its
 * tag and id 5003, with its title, icon, custom layout and a cancel intent. A second download at
 * the same time must not redirect the first one's cancel. The completion notification then
 * replaces the progress one under the same tag and id, and cancelNotification removes it, leaving
 * none.
 */
package com.ixvoza.cloud.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.download.CancelDownloadNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

/** A download's notification, built with the support library's builder, is posted, replaced and removed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {

    @Test
    public void downloadNotificationIsPostedThenReplacedUnderItsTagThenCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow keeps every posted notification by tag and id, so the test reads them back
        // directly.
        ShadowNotificationManager posted =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        File file = new File(app.getFilesDir(), "report.pdf");
        DownloadNotifier notifier = new DownloadNotifier(app);

        // 512 of 2048 bytes is a quarter done; the result is posted under tag dl-1 and id 5003.
        notifier.showDownloadProgress(file, "dl-1", 512, 2048);
        Notification progress = posted.getNotification("dl-1", 5003);
        assertEquals("report.pdf", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(R.drawable.stat_sys_download, progress.icon);
        assertEquals(R.layout.download_notification, progress.contentView.getLayoutId());
        // The saved intent is the one the PendingIntent launches when the user taps the
        // notification.
        Intent cancel = shadowOf(progress.contentIntent).getSavedIntent();
        assertEquals(CancelDownloadNotificationActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals("dl-1", cancel.getStringExtra("download_id"));
        // A second download at the same time keeps the first one's cancel aimed at the first.
        notifier.showDownloadProgress(new File(app.getFilesDir(), "photo.jpg"), "dl-2", 1, 2);
        // Read again after the second post, so the test checks the first notification as it stands
        // now.
        assertEquals("dl-1", shadowOf(posted.getNotification("dl-1", 5003).contentIntent).getSavedIntent().getStringExtra("download_id"));
        // Removes the second download so that only dl-1 is left for the count below.
        notifier.cancelNotification("dl-2");

        notifier.showDownloadComplete(file, "dl-1");
        // One notification remains: dl-2 was cancelled and the completion took dl-1's tag and id.
        assertEquals(1, posted.size());
        Notification done = posted.getNotification("dl-1", 5003);
        assertNotSame(progress, done);
        // A finished download opens the file with ACTION_VIEW instead of the cancel screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(done.contentIntent).getSavedIntent().getAction());

        notifier.cancelNotification("dl-1");
        // Cancelling by the download id alone is enough; the id 5003 is not passed.
        assertEquals(0, posted.size());
    }
}
