/*
 * Starts ScanningService for a comparison scan of the device folder when it gets a message whose
 * what is -20. All other messages are ignored.
 */
package com.ixvoza.cloud.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.filesystem.ScanType;
import com.ixvoza.cloud.application.filesystem.ScanningService;

class ScanMessageHandler extends Handler
{

	ScanMessageHandler(FileSystemObserverService fileobserverservice)
	{
		service = fileobserverservice;
	}

	public void handleMessage(Message message)
	{
		if(message != null)
			if(message.what == -20)
			{
				CloudApplication application = CloudApplication.getInstance();
				// The done flag is cleared before the service starts, so it reads false for the
				// whole scan.
				application.getPreferences().setComparisonDone(false);
				Intent intent = new Intent(application, ScanningService.class);
				// The scan type is sent as an ordinal, so ScanType's declaration order must match
				// what ScanningService expects.
				intent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.COMPARISON.ordinal());
				String folderName = (new StringBuilder()).append("/").append(application.getContentManager().getDeviceFolderName()).toString();
				intent.putExtra(CloudEventType.DEVICE_FOLDER_NAME.toString(), folderName);
				application.startService(intent);
			}
	}

	final FileSystemObserverService service;
}
