package com.ixvoza.cloud.ui.media;

import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;

/**
 * Renumbers the playlist order from activity.allItems in the background, then reloads on the UI
 * thread.
 */
class PlaylistSortTask extends AsyncTask<Void, Void, Void>
{
	final MediaBaseActivity activity;

	PlaylistSortTask(MediaBaseActivity activity)
	{
		this.activity	= activity;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// allItems is read on the background thread as it stands when the task runs.
		PlaylistElementsDao.renumberOrder(CloudApplication.getInstance().getSessionManager().getWritableDatabase(), activity.allItems);

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		onSortDone(result);
	}

	protected void onSortDone(Void	result)
	{
		activity.loadContent();

		Toast.makeText(activity, activity.getString(R.string.playlist_sort_error_message), Toast.LENGTH_LONG).show();

		// sortingInProgress stays true until the reload and the toast are done.
		activity.sortingInProgress = false;
	}
}
