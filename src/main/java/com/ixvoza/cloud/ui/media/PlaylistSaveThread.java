/*
 * Saves a reordered playlist off the UI thread: it writes the order of the given items into the
 * database, then asks the content manager to update the file for the activity's current
 * playlistUid.
 */
package com.ixvoza.cloud.ui.media;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;

import java.util.List;

class PlaylistSaveThread extends Thread
{
	final MediaBaseActivity activity;
	final List	items;

	PlaylistSaveThread(MediaBaseActivity activity, List	items 	)
	{
		this.activity	= activity;
		this.items 		= items;
	}

	@Override
	public void run()
	{
		// The order is written first, so the file update runs after the database holds the new
		// numbering.
		PlaylistElementsDao.renumberOrder(CloudApplication.getInstance().getSessionManager().getWritableDatabase(), items);
		
		// playlistUid is read when the thread runs, not when it was created.
		CloudApplication.getInstance().getContentManager().updateFile(activity.getClass().toString(), activity.playlistUid);
	}

}
