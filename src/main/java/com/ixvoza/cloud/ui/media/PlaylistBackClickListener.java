/*
 * Leaves a playlist's detail view: it clears the activity's playlist name and id, then switches to
 * the details mode for the same media type (photo, music or video).
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;

import com.ixvoza.cloud.ui.ViewMode;

class PlaylistBackClickListener implements View.OnClickListener
{
	final MediaBaseActivity activity;

	PlaylistBackClickListener(MediaBaseActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final View v)
	{
		
		// Both fields are cleared before changeMode runs.
		activity.playlistName	 = null;
		
		activity.playlistUid = null;
	
		// Leave the playlist details and go back to the matching media details mode
		if(activity.mode.equals(ViewMode.PHOTO_PLAYLIST_DETAILS_MODE))
			activity.changeMode(ViewMode.PHOTO_DETAILS_MODE);
		else
			if(activity.mode.equals(ViewMode.MUSIC_PLAYLIST_DETAILS_MODE))
				activity.changeMode(ViewMode.MUSIC_DETAILS_MODE);
			else
				if (activity.mode.equals(ViewMode.VIDEO_PLAYLIST_DETAILS_MODE))
					activity.changeMode(ViewMode.VIDEO_DETAILS_MODE);
	}
}
