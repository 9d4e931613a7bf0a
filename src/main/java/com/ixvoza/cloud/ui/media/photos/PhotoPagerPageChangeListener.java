package com.ixvoza.cloud.ui.media.photos;

import android.support.v4.view.ViewPager;

/**
 * Resets the zoom of the page being left once a drag lands on a different page.
 */
class PhotoPagerPageChangeListener implements ViewPager.OnPageChangeListener {

    final PhotosViewPagerActivity activity;

    private int currentPosition;

    PhotoPagerPageChangeListener(PhotosViewPagerActivity activity) {

        this.activity = activity;

        // -1 matches no page tag, so a selection before any drag finds no view and zooms nothing.
        currentPosition = -1;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The lookup relies on PhotoPagerAdapter tagging each image view with its position; the
        // page left behind is zoomed to fit, not the newly selected one.
        if (currentPosition != position) {

            // find the image view using the last position
            PhotoFullScreenImageView imageView =
                    (PhotoFullScreenImageView) activity.viewPager.findViewWithTag(currentPosition);

            if (imageView != null) {

                imageView.zoomToFit();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // only apply this logic when dragging
        if (state == 1) {

            // save current position before it will be changed
            currentPosition = activity.viewPager.getCurrentItem();
        }
    }
}
