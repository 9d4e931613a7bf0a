/*
 * Binds playlist cursor rows to list items: the title shows the name with an item count, the
 * subtitle shows a relative creation date with the size, and the thumbnail shows either a
 * placeholder chosen by media type or a loaded image. newView inflates the row and stores a
 * MediaListItemHolder as its tag, and bindView reads that holder back, so bound views must come
 * from newView. A negative count or byte size drops that part of the text.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;

public class MediaAlbumListAdapter extends CursorAdapter {
    /**
     * Selects the placeholder drawable: "music" and "video" have their own, and any other value
     * gets the album one.
     */
    private String mediaType;

    public MediaAlbumListAdapter(Context context, Cursor c, boolean autoRequery, String mediaType) {
        super(context, c, autoRequery);
        this.mediaType = mediaType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MediaListItemHolder views = (MediaListItemHolder) view.getTag();

        bindItemCount(context, cursor, views, views.title);

        final Long date = cursor.getLong(cursor.getColumnIndex(PlaylistColumn.CREATION_DATE.toString()));

        long bytes;
        // A negative byte size means there is no size to show, so only the relative creation date
        // is set; otherwise size and date are put into a formatted string that is then parsed as
        // HTML.
        if ((bytes = cursor.getLong(cursor.getColumnIndex(PlaylistColumn.BYTESIZE.toString()))) < 0) {
            views.subtitle.setText(DateUtils2.formatRelativeTime(context, date));
        } else {
            final String size = FileUtils.formatFileSize(context, bytes);
            final Spanned fromHtml = Html.fromHtml(context.getString(R.string.media_listitem_size_and_syncdate, size, DateUtils2.formatRelativeTime(context, date)));
            views.subtitle.setText(fromHtml);
        }

        // findViewById returns null when the layout has no thumbnail view, and then the whole
        // thumbnail step is skipped.
        if (views.thumbnail != null) {
            final int placeholder;

            if (mediaType.equals("music")) {

                placeholder = com.ixvoza.cloud.R.drawable.music_list_view;
            } else if (mediaType.equals("video")) {
                placeholder = com.ixvoza.cloud.R.drawable.video_list_view;
            } else {
                placeholder = com.ixvoza.cloud.R.drawable.album_list_view;
            }
            // The resolved id goes to the loader as its placeholder, while the branch below sets
            // the unresolved drawable as a background.
            final int placeholder_id = IconResolver.getIconResource(null, placeholder);

            final String thumbnail = cursor.getString(cursor.getColumnIndex(PlaylistColumn.THUMBNAIL_ID.toString()));
            final String thumbnailUrl = cursor.getString(cursor.getColumnIndex(PlaylistColumn.THUMBNAIL_URL.toString()));

            // With neither a thumbnail id nor a URL there is nothing to load, so the image is
            // cleared and the placeholder is shown as background; clearing keeps a recycled row
            // from showing its previous image.
            if (thumbnail == null && thumbnailUrl == null) {
                views.thumbnail.setImageDrawable(null);
                views.thumbnail.setBackgroundResource(placeholder);
            } else {
                final String repo = cursor.getString(cursor.getColumnIndex(PlaylistColumn.REPO.toString()));
                final String path = cursor.getString(cursor.getColumnIndex(PlaylistColumn.PATH.toString()));
                final String filename = cursor.getString(cursor.getColumnIndex(PlaylistColumn.FILENAME.toString()));
                ThumbnailLoader.displayThumbnail(views.thumbnail, placeholder_id, thumbnail, repo, new File(path, filename).getAbsolutePath(), thumbnailUrl);
            }
        }
    }

    /**
     * Writes the title from the name and item count: a negative count shows only the name, a count
     * of exactly 1 picks the singular string, and any other count, including 0, picks the plural;
     * for example a count of 3 formats the plural string with the name and "3".
     */
    private void bindItemCount(Context context, Cursor cursor, MediaListItemHolder views, TextView title) {

        final long count = cursor.getLong(cursor.getColumnIndex(PlaylistColumn.NUMBER_OF_ITEMS.toString()));

        final String name = cursor.getString(cursor.getColumnIndex(PlaylistColumn.NAME.toString()));
        if (count < 0) {
            title.setText(name);
        } else {

            int resId = count == 1l ? R.string.media_item_sub_text_list_view : R.string.media_items_sub_text_list_view;
            final String labelCnt = context.getString(resId, name, String.valueOf(count));
            title.setText(labelCnt);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The holder is attached as the view's tag here, which bindView relies on.
        return MediaListItemHolder.inflateView(inflater, R.layout.media_list_folder_item);
    }
}
