/*
 * Passes a URL to the system DownloadManager, which saves it under its last path segment in the
 * public Downloads folder. It then opens the downloads screen.
 */
package com.ixvoza.cloud.utils;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public final class PublicDownloadHelper {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void enqueueDownload(Context context, Uri url) {
		String filename = url.getLastPathSegment();
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloadsDir.mkdir();
		File oldFile = new File(downloadsDir.getAbsolutePath(), filename);
		// Any file already at the destination name is deleted before the new download is queued.
		oldFile.delete();

		DownloadManager.Request request = new DownloadManager.Request(url);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

		DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue returns at once; the transfer runs in the system after this method ends.
		manager.enqueue(request);

		Intent viewDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		context.startActivity(viewDownloadsIntent);
	}
}
