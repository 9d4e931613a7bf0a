/*
 * Reacts to system DownloadManager broadcasts. On a completed download it runs two independent
 * checks. The first handles share batches in DownloadTracker: it collects each file URI and, once
 * the batch is complete, shows a notification or posts SHARE_SUCCESSFUL, then resets the tracker.
 * The second handles playlist zips in DownloadRegistry: it extracts each zip into a fresh sibling
 * folder, deletes the zip, and hands the result to PlaylistUnzipThread. A click on the download
 * notification opens the system downloads list.
 */
package com.ixvoza.cloud.service.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.apache.commons.io.FilenameUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	@TargetApi(9)
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Handle share download
			DownloadTracker tracker = DownloadTracker.getInstance();
			// Share handling runs only while a share batch expects downloads. DownloadEngine sets
			// that count when it starts a share.
			if (tracker.getExpectedCount() > 0) {
				// 0 is the fallback when the extra is missing, so the id > 0 test skips such
				// intents.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				if (downloadId > 0) {
					// The tracker keys ids as strings, matching the String ids that
					// DownloadEngine.enqueueItem returns.
					String downloadIdStr = String.valueOf(downloadId);
					if (tracker.containsDownloadId(downloadIdStr)) {
						DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
						Uri uri = manager.getUriForDownloadedFile(downloadId);
						if (uri != null) {
							tracker.addUri(uri);
							if (tracker.isComplete()) {
								// Release builds show a system notification. Debug builds post the
								// URIs to the UI queue instead.
								if (!CloudApplication.isDebugEnabled()) {
									new DownloadNotifier(context).showShareSuccessNotification(tracker.getUris());
								} else {
									Bundle bundle = new Bundle();
									bundle.putParcelableArrayList(CloudEventType.URIS.toString(), tracker.getUris());
									CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SHARE_SUCCESSFUL, bundle);
								}
								// Resetting clears the batch. DownloadEngine.downloadFiles posts
								// SHARE_DENIED for a new share while the expected count is
								// non-zero.
								tracker.reset();
							}
						} else {
							// A download with no resolvable URI drops the whole share batch, not
							// just this file.
							tracker.reset();
							new DownloadNotifier(context).showShareErrorNotification();
						}
					}
				}
			}
			
			// Handle regular playlist download
			DownloadRegistry registry = DownloadRegistry.getInstance();
			// The id is read again and checked on its own, so this part runs whatever the share
			// branch decided.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			if (downloadId > 0 && registry.containsDownloadId(downloadId)) {
				DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = manager.getUriForDownloadedFile(downloadId);
				if (uri != null) {
					File zipFile = new File(uri.getPath());
					// The target folder is the zip's base name beside it; /Download/Trip.zip gives
					// /Download/Trip.
					File outputDir = new File(zipFile.getParentFile(), FilenameUtils.getBaseName(zipFile.getName()));
					boolean uniqueDir = false;
					int i = 0;
					// Suffixes stack on the previous path. If Trip exists it tries Trip-1, and if
					// that also exists it tries Trip-1-2.
					do {
						if (outputDir.exists()) {
							outputDir = new File(outputDir.getAbsolutePath() + "-" + (++i));
						} else {
							uniqueDir = true;
						}
					} while (!uniqueDir);
					try {
						StorageUtils.unzip(zipFile.getAbsolutePath(), outputDir.getAbsolutePath());
						// The thread gets the extracted folder and reports success.
						new PlaylistUnzipThread(this, false, downloadId, outputDir).start();
					} catch (IOException io) {
						// On an extraction error the thread gets no folder and reports failure.
						new PlaylistUnzipThread(this, true, downloadId, null).start();
						AppLogger.error("DownloadBroadcastReveicer: Failed to unzip playlist file from path " + uri.getPath(), io);
					}
					// The zip is deleted after both success and failure.
					zipFile.delete();
				} else {
					// A download with no URI is reported as a failed playlist download.
					new PlaylistUnzipThread(this, true, downloadId, null).start();
				}
			}
		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent openDownloadList = new Intent();
			openDownloadList.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			// NEW_TASK is required to start an activity from a receiver's non-activity context.
			openDownloadList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openDownloadList);
		}
	}
}
