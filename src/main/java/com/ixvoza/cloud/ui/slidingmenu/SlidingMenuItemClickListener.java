/*
 * Opens a tapped search result according to its MIME type. Images go to the full-screen photo
 * screen, and audio and video go to MediaLauncher. Any other type is downloaded, but only if the
 * external storage check passes.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.files.PhotoShowFullScreenActivity;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.MediaLauncher;
import com.ixvoza.cloud.utils.StorageUtils;

class SlidingMenuItemClickListener implements AdapterView.OnItemClickListener {
	
	final SlidingMenuBaseActivity activity;
	
	SlidingMenuItemClickListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is used directly as the index into searchResults. It is stored in
		// selectedSearchPosition before the null check, so it is set even when the entry is null.
		BridatoFile fileData = (BridatoFile) activity.searchResults.get(position);
		activity.selectedSearchPosition = position;
		
		if (fileData != null) {
			String mimeType = fileData.mimeType;
			
			// The checks use contains() and run in this order: image, audio, video. "audio/mpeg",
			// for example, reaches playMedia with "audio/".
			if (mimeType.contains("image/")) {
				Intent intent = new Intent(activity, PhotoShowFullScreenActivity.class);
				intent.putExtra("SHOW_FILE_DATA", fileData);
				activity.startActivity(intent);
			} else if (mimeType.contains("audio/")) {
				MediaLauncher.playMedia(activity, fileData.contentToken, "audio/");
			} else if (mimeType.contains("video/")) {
				MediaLauncher.playMedia(activity, fileData.contentToken, "video/");
			} else {
				if (StorageUtils.checkExternalStorage(activity, false)) {
					// The tracked attributes are the content category, the display format ("list"
					// or "grid" from the app state) and the display context.
					AnalyticsUtils.trackEventWithAction(
							AnalyticsUtils.getEvent20020(activity),
							activity.getScreenName(),
							new String[]{
							"content-type", AnalyticsUtils.getEventCategory(activity), 
							"display-format", activity.getAppState().isListModeSelected() ? "list" : "grid", 
							"display-context", activity.getDisplayContext()});
					
					Bundle args = new Bundle();
					args.putSerializable(CloudEventType.FILE.toString(), fileData);
					// The file goes in the bundle under CloudEventType.FILE.toString(), and the
					// bundle is posted to the service as DOWNLOAD_INDIVIDUAL through the
					// activity's event bus.
					activity.getEventBus().postToService(CloudEventType.DOWNLOAD_INDIVIDUAL, args);
				}
			}
		}
	}
}
