package com.ixvoza.cloud.ui.media;

import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;

public class MediaLoadTask extends AsyncTask<Void, Void, Void>
{
	final MediaBaseActivity activity;	
	
	/**
	 * The mode at construction time; the result is applied only if the activity is still in this
	 * mode.
	 */
	private ViewMode mode;	
	private Cursor cursor = null;
	
	public boolean 	keepPosition;
	
	public MediaLoadTask(MediaBaseActivity activity, boolean keepPosition)
	{		
		this.activity = activity;
		
		this.mode = activity.mode;
		
		this.keepPosition 	= keepPosition;
				
		// Replace a running load, keeping its request to set up the views for the mode
		if (activity.loadTask != null)
		{
			// The replaced task closes whatever cursor it loaded in its own onCancelled.
			activity.loadTask.cancel(true);
			this.keepPosition  |= activity.loadTask.keepPosition;
		}
	}
	
	@Override
	protected void onPreExecute()
	{		
		// The task registers only when executed, so a task that was built but never started does
		// not replace loadTask.
		activity.loadTask = this;
		activity.supportInvalidateOptionsMenu();
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		// Runs off the UI thread; allItems is also rebuilt here.
		cursor = activity.queryCursor(mode, activity.database);
		
		// A null or empty cursor leaves allItems from the previous load in place.
		if(cursor != null && cursor.moveToFirst())
		{			
			activity.allItems		= new ArrayList<>();

			for(int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				
				activity.allItems.add(cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString())));
			}

		}
		return null;
	}
	
	@Override
	protected void onCancelled()
	{
		if (activity.loadTask == this)
			activity.loadTask = null;
		CursorUtils.close(cursor);		
	}
	
	@Override
	protected void onPostExecute(Void result)
	{			
		applyResult(result);
	}

	protected void applyResult(Void result)
	{		
		activity.loadTask = null;
		activity.supportInvalidateOptionsMenu();
	 			
		synchronized (activity.lock)
		{
			// A load that finishes after a mode change leaves the activity's cursor untouched.
			if (activity.mode == mode)
			{
				Cursor previous = activity.cursor;
				activity.cursor		= cursor;

				// After a mode change the views are set up for the mode (adapter, dropdown) before
				// updateContent binds the data.
				if (keepPosition)
					activity.resetContent();

				activity.updateContent();

				// Close the replaced cursor unless the adapter still uses it
				if(activity.adapter == null || activity.adapter.getCursor() != previous)
					CursorUtils.close(previous);
			}

			// Closes the loaded cursor when the mode changed or the adapter did not take it.
			if(activity.adapter == null || activity.adapter.getCursor() != cursor)
				CursorUtils.close(cursor);
		}
	}
}
