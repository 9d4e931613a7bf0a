/*
 * Shows full-screen photos in a ViewPager, one page for each row of the cursor. instantiateItem
 * inflates a page and moves the shared cursor to the page's row. It then reads the image URLs and
 * path columns that the current ViewMode selects, builds a file path and starts a BitmapLoaderTask
 * that fills the page's image view. The inflated layout itself is the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same layout from the pager.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.ui.ViewMode;

public class PhotoPagerAdapter extends PagerAdapter {

    final String className = this.getClass().getCanonicalName();

    private PhotosViewPagerActivity activity;

    private Cursor cursor;

    private LayoutInflater layoutInflater;

    private ViewMode mode;

    /**
     * Decoded once in the constructor and shared by every page, rather than decoded again for each
     * page.
     */
    public Bitmap placeholderBitmap;


    public PhotoPagerAdapter(final PhotosViewPagerActivity activity, final Cursor cursor, final ViewMode mode) {

        this.activity = activity;
        this.cursor = cursor;

        layoutInflater = this.activity.getLayoutInflater();

        this.mode = mode;

        // load once the photo fullscreen placeholder
        placeholderBitmap = BitmapFactory.decodeResource(this.activity.getResources(),
                R.drawable.photo_fullscreen_placeholder);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.photos_view_pager_item, null);

        PhotoFullScreenImageView imageView =
                (PhotoFullScreenImageView) layout.findViewById(R.id.photos_view_pager_item_imageview);
        imageView.setPhotosViewSingleTouchedListener(activity);
        // The image view is tagged with its boxed position, so a page's image can be found later
        // through findViewWithTag(position).
        imageView.setTag(position);

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.photos_view_pager_item_progressbar);
        // The bar starts hidden and is handed to the loader task, which controls it from then on.
        progressBar.setVisibility(View.GONE);

        // One cursor serves every page, so it must be moved to this row before any column is read.
        // Columns are read by enum ordinal, so each enum's order must match the column order of
        // the query that produced the cursor.
        cursor.moveToPosition(position);

        String squareAlternateUrl = null;
        String largeAlternate = null;
        String remoteContentPath = null;
        String name = null;
        String parentPath = null;

        switch (mode) {
            case PHOTO_PLAYLIST_DETAILS_MODE:
                squareAlternateUrl = cursor.getString(PlaylistElementsColumns.SQUARE_ALTERNATE.ordinal());
                largeAlternate = cursor.getString(PlaylistElementsColumns.LARGE_ALTERNATE.ordinal());
                remoteContentPath = cursor.getString(PlaylistElementsColumns.REPOSITORY.ordinal());
                parentPath = cursor.getString(PlaylistElementsColumns.PATH.ordinal());
                name = cursor.getString(PlaylistElementsColumns.NAME.ordinal());
                break;
            // In backup mode no columns are read, and the loader gets null URLs, a null repository
            // and a null name.
            case BACKUP_READY_MODE:
                squareAlternateUrl = null;
                largeAlternate = null;
                remoteContentPath = null;
                name = null;
                break;
            default:
                squareAlternateUrl = cursor.getString(MediaItemColumn.SQUARE_ALTERNATE.ordinal());
                largeAlternate = cursor.getString(MediaItemColumn.LARGE_ALTERNATE.ordinal());
                remoteContentPath = cursor.getString(MediaItemColumn.REPOSITORY.ordinal());
                parentPath = cursor.getString(MediaItemColumn.PARENT_PATH.ordinal());
                name = cursor.getString(MediaItemColumn.NAME.ordinal());
                break;
        }

        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(parentPath);

        // Playlist rows already hold a full PATH. Other rows join the parent path and the name
        // with exactly one slash: "/photos" or "/photos/" with "a.jpg" both give "/photos/a.jpg".
        if (mode != ViewMode.PHOTO_PLAYLIST_DETAILS_MODE) {
            if (!parentPath.endsWith("/")) {
                pathBuffer.append("/");
            }
            pathBuffer.append(name);
        }
        new BitmapLoaderTask(activity, squareAlternateUrl, largeAlternate, imageView, remoteContentPath, pathBuffer.toString(), progressBar)
                .execute();

        // Each new page is added at child index 0. Pages are matched to positions through the
        // returned object, not through their order in the container.
        container.addView(layout, 0);

        return layout;
    }

    @Override
    public int getCount() {

        // With no cursor the pager shows zero pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        ViewPager viewPager = (ViewPager) container;
        viewPager.removeView((View) object);
    }
}
