package com.ixvoza.cloud.ui.files;

import android.widget.AbsListView;

/**
 * Loads more folder pages when scrolling stops and the position has moved far enough.
 */
class FilesScrollListener implements AbsListView.OnScrollListener {

    final FilesActivity activity;

    FilesScrollListener(final FilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // When scrolling stops check for pages to receive
        if (scrollState == SCROLL_STATE_IDLE) {
            final int last = activity.filesAdapter.getLastPosition();
            // Example: lastScrollPage 10 and last 14 gives a difference of 4, so nothing loads. A
            // last of 16 loads. A last of 0 always loads.
            if ((Math.abs(last - activity.lastScrollPage) > 5) || (last == 0)) { // only after a change of more than 5
                activity.lastScrollPage = last;
                activity.loadVisiblePages();
            }
        }
        // Signal that the scroll activity is pending so to have its state saved
        activity.scrollPending = true;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { /* not in use */ }
}
