/*
 * Binds grouped media rows to folder list items: the title holds a month name and a count, the
 * subtitle the group's total size and latest timestamp, and the image a thumbnail. Group values
 * come from computed columns read by literal names, and a total-count column, when present,
 * replaces the per-group count. bindView here replaces the base one entirely, so the
 * PositionListener hears only the constructor's report.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.TotalCountColumn;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.cloud.ui.files.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class MediaFolderListAdapter extends MediaBaseAdapter {

    protected final int itemWidth;
    protected final int itemHeight;

    public MediaFolderListAdapter(Context context, Cursor cursor, PositionListener listener) {
        super(context, cursor, listener);
        Resources r = context.getResources();
        // Adding 0.5 before truncating rounds to the nearest pixel, so 95.6 becomes 96 and 95.4
        // becomes 95.
        itemWidth = (int) (r.getDimension(R.dimen.media_list_folder_item_width) + 0.5f);
        itemHeight = (int) (r.getDimension(R.dimen.media_list_folder_item_height) + 0.5f);
    }

    /*
    (non-Javadoc)
    @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
    */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        MediaListItemHolder views = (MediaListItemHolder) view.getTag();

        bindSubText(context, cursor, views, views.title);
        bindSizeAndDate(context, cursor, views.subtitle);
        bindThumbnail(cursor, views.thumbnail);
    }

    /**
     * Always passes the generic placeholder, and hands the square alternate id, repository,
     * absolute path built from parent path and name, and thumbnail id to ThumbnailLoader.
     */
    protected void bindThumbnail(Cursor cursor, ImageView thumb) {

        final String squareAltId = cursor.getString(cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString()));
        final String repo = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
        final String path = cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
        final String name = cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString()));
        final String urlId = cursor.getString(cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));
        final String absolutePath = new File(path, name).getAbsolutePath();
        int placeholder = R.drawable.icon_placeholder;

        ThumbnailLoader.displayThumbnail(
                thumb,
                placeholder,
                squareAltId,
                repo,
                absolutePath,
                urlId);
    }

    private void bindSizeAndDate(Context context, Cursor cursor, TextView subtitle) {

        // The timestamp and byte size are read from columns named literally rather than through
        // MediaItemColumn, so the query must alias them exactly.
        final Long syncTime = cursor.getLong(cursor.getColumnIndex("MAX_TIMESTAMP_IN_GROUP"));

        final String date = DateUtils2.formatRelativeTime(context, syncTime);
        final long bytes = cursor.getLong(cursor.getColumnIndex("SIZE_IN_BYTES_OF_GROUP"));
        final String size = FileUtils.formatFileSize(context, bytes);
        final Spanned fromHtml = Html.fromHtml(context.getString(R.string.media_listitem_size_and_syncdate, size, date));
        subtitle.setText(fromHtml);
    }

    private void bindSubText(Context context, Cursor cursor, MediaListItemHolder views, TextView title) {

        // The count is kept as a string; when the cursor carries a total-count column,
        // getColumnIndex returns something other than -1 and that value replaces it.
        String count = cursor.getString(cursor.getColumnIndex("NUMBERS_OF_PHOTOS_IN_GROUP"));
        if (cursor.getColumnIndex(TotalCountColumn.TOTAL_COUNT.toString()) != -1) {
            count = cursor.getString(cursor.getColumnIndex(TotalCountColumn.TOTAL_COUNT.toString()));
        }
        final String monthString = cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));

        // day 0 rolls back to the last day of the previous month
        Calendar cal = Calendar.getInstance();
        // The column is read as a one-based month: "3" sets the zero-based MONTH to April, day 0
        // then resolves to the last day of March, and "March" is printed.
        cal.set(Calendar.MONTH, Integer.valueOf(monthString));
        cal.set(Calendar.DAY_OF_MONTH, 0);
        cal.set(Calendar.YEAR, 0);
        // %tB prints the full month name in the device's default locale, so the year set above
        // does not show.
        final String monthStr = String.format(Locale.getDefault(), "%tB", cal);
        // The count must parse as a long, otherwise parseLong throws NumberFormatException, as it
        // does for a null column; exactly 1 picks the singular string.
        int resId = Long.parseLong(count) == 1 ? R.string.media_item_sub_text_list_view : R.string.media_items_sub_text_list_view;
        final String labelCount = context.getString(resId, monthStr, count);
        title.setText(labelCount);
    }

    /*
     (non-Javadoc)
     @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Uses the same folder-item layout as the album adapter, with the holder stored as the tag
        // that bindView reads.
        return MediaListItemHolder.inflateView(inflater, R.layout.media_list_folder_item);
    }
}
