/*
 * Binds a cursor of backed-up file rows to grid cells that each show one thumbnail. newView
 * inflates a cell through MediaGridViewHolder. bindView runs for every row as the grid scrolls: it
 * reads the row's alternate id and file type, turns them into a local thumbnail URI and hands that
 * URI to the shared ImageLoader.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.ui.media.MediaGridViewHolder;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Cursor adapter to handle backup files grid.
 *
 */
public class BackupThumbnailAdapter extends CursorAdapter {
    /**
     * Constructor
     *
     * @param context Context
     * @param c Cursor
     * @param autoRequery boolean
     */
    public BackupThumbnailAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The tag must hold a MediaGridViewHolder, because its thumbnail view is the target of the
        // load below.
        final MediaGridViewHolder vh =
                (MediaGridViewHolder) view.getTag();

        final int fileAlternateIdColumn = cursor.getColumnIndex(
                FileColumn.FILE_ALTERNATE_ID.toString());
        final String fileAlternateId = cursor.getString(fileAlternateIdColumn);

        final int fileTypeColumn = cursor.getColumnIndex(FileColumn.FILE_TYPE.toString());
        final int fileType = cursor.getInt(fileTypeColumn);

        // The alternate id is stored as text but must parse as a long; a null or non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        final String image_url = ThumbnailLoader.localThumbnailUri(Long.parseLong(fileAlternateId), fileType);

        // Resetting the view before loading clears the image a recycled cell still shows from its
        // previous row while the new one loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();

        ImageLoader.getInstance().displayImage(image_url, vh.thumbnail, options);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        return MediaGridViewHolder.createGridItem(inflater, R.layout.backup_latest_grid_details_item);

    }

}
