/*
 * Tracks drag-and-drop in a sortable playlist list. acceptPending is true while a float view
 * exists, and the options menu is rebuilt when a drag starts and when it ends.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;
import android.widget.ListView;

import com.mobeta.android.dslv.SimpleFloatViewManager;

class PlaylistDragController extends SimpleFloatViewManager
{
	final MediaBaseActivity activity;

	PlaylistDragController(MediaBaseActivity activity, ListView dragView)
	{
		super(dragView);
		
		this.activity = activity;
		
	}

	@Override
	public View onCreateFloatView(int position)
	{
		// The flag is set before the menu is rebuilt, so the rebuilt menu sees the pending drag.
		activity.acceptPending = true;
		
		activity.supportInvalidateOptionsMenu();
		
		return super.onCreateFloatView(position);
	}

	@Override
	public void onDestroyFloatView(View slideView)
	{
		// The flag is cleared before the menu is rebuilt, so the menu drops the pending state when
		// the drag ends.
		activity.acceptPending = false;
		
		activity.supportInvalidateOptionsMenu();
						
		super.onDestroyFloatView(slideView);
	}
}
