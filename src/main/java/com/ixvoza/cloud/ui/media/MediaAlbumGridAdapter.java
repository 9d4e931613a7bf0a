/*
 * Cursor adapter that shows playlists as grid folders. newView inflates the folder cell through
 * MediaGridViewHolder, and bindView reads name, count, thumbnail id and URL by column name, sets
 * the titles, picks a placeholder from mediaType and hands image loading to ThumbnailLoader.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;

/**
 * A grid of playlists showing name, item count and thumbnail.
 */
public class MediaAlbumGridAdapter extends CursorAdapter {
    /**
     * Compared with "video" on each bind of a cell that has a thumbnail view, so a null here
     * throws there.
     */
    private String mediaType;

    public MediaAlbumGridAdapter(Context context, Cursor c, boolean autoRequery, String mediaType) {
        super(context, c, autoRequery);
        this.mediaType = mediaType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views come only from newView, so the tag is expected to hold a MediaGridViewHolder.
        MediaGridViewHolder holder = (MediaGridViewHolder) view.getTag();
        
        final String name = cursor.getString(cursor.getColumnIndex(PlaylistColumn.NAME.toString()));
        final int numberOfItems = cursor.getInt(cursor.getColumnIndex(PlaylistColumn.NUMBER_OF_ITEMS.toString()));
        // A negative count is treated as unknown and passes null instead of a number.
        holder.setTitles(name, numberOfItems < 0 ? null : String.valueOf(numberOfItems));
        final String thumbnail = cursor.getString(cursor.getColumnIndex(PlaylistColumn.THUMBNAIL_ID.toString()));
		final String thumbnailUrl = cursor.getString(cursor.getColumnIndex(PlaylistColumn.THUMBNAIL_URL.toString()));

        // Layouts without a thumbnail view leave this null, and the image step is skipped.
        if (holder.thumbnail != null) {
            final int placeholder;
            // mediaType must be non-null. Anything other than "video" gets the generic
            // placeholder.
            if (mediaType.equals("video")) {
                placeholder = com.ixvoza.cloud.R.drawable.icon_placeholder_video;
            } else {
                placeholder = R.drawable.icon_placeholder;
            }

            // With neither a thumbnail id nor a URL there is nothing to load, so the placeholder
            // is set directly.
            if (thumbnail == null && thumbnailUrl == null) {
                holder.thumbnail.setImageResource(placeholder);
            } else {
                // Repository, path and file name are read only when there is something to load.
                final String repo = cursor.getString(cursor.getColumnIndex(PlaylistColumn.REPO.toString()));
                final String path = cursor.getString(cursor.getColumnIndex(PlaylistColumn.PATH.toString()));
                final String filename = cursor.getString(cursor.getColumnIndex(PlaylistColumn.FILENAME.toString()));

                // Path and file name are joined into one absolute local path, and the image is
                // scaled with FIT_CENTER.
                ThumbnailLoader.displayThumbnailScaled(holder.thumbnail, placeholder, thumbnail, repo, new File(path, filename).getAbsolutePath(), null, ImageView.ScaleType.FIT_CENTER, thumbnailUrl);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every cell uses the same folder layout.
        return MediaGridViewHolder.createGridItem(inflater, R.layout.media_grid_folder_item);
    }
}
