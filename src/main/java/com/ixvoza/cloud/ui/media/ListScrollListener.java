/*
 * Keeps the image loader's pause-on-scroll handling for the list and also closes the activity's
 * spinner dropdown as soon as the list starts moving.
 */
package com.ixvoza.cloud.ui.media;

import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

class ListScrollListener extends PauseOnScrollListener
{
	final MediaBaseActivity activity;

	ListScrollListener(MediaBaseActivity activity, ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling)
	{
		super(imageLoader, pauseOnScroll, pauseOnFling);

		this.activity = activity;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The parent call comes first, so the image loader pauses or resumes before the dropdown
		// is touched.
		super.onScrollStateChanged(view, scrollState);

		// Touch scrolling and flinging both hide the dropdown; returning to idle leaves it as it
		// is.
		if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			activity.hideSpinnerDropdown();
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Only delegates; being final, subclasses cannot change this scroll handling.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

}
