/*
 * Binds rows of a local-file cursor for the backup selection list: the file name, the formatted
 * size, and a thumbnail fetched through Universal Image Loader with memory and disk caching.
 * Tapping a row's thumbnail hands that file's path and type to a FileOpenClickListener, which
 * calls back into getMimeType to pick the intent's MIME type. All columns are read by FileColumn
 * ordinal, so the cursor's column order must match that enum.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BackupSelectionAdapter extends CursorAdapter
{

    private LayoutInflater inflater;

    public BackupSelectionAdapter(Context context, Cursor c, boolean autoRequery)
    {
        super(context, c, autoRequery);
        // The inflater is fetched once and reused by every newView call.
        inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }

    public void bindView(View view, Context context, Cursor cursor)
    {
        LinearLayout content = (LinearLayout)view.findViewById(R.id.media_list_details_item);
        // Any background left on the inner layout is cleared on each bind.
        content.setBackgroundResource(0);
        ImageView thumbnailView = (ImageView)view.findViewById(R.id.media_listitem_thumbnail);
        TextView title = (TextView)view.findViewById(R.id.media_listitem_title);
        TextView subtitle = (TextView)view.findViewById(R.id.media_listitem_subtitle);
        String fileName = cursor.getString(FileColumn.FILE_PATH.ordinal());
        int fileType = cursor.getInt(FileColumn.FILE_TYPE.ordinal());
        // A new listener is created on each bind and captures this row's path and type, so a
        // recycled view does not open the previous file.
        thumbnailView.setOnClickListener(new FileOpenClickListener(this, fileName, fileType, context));
        title.setText(cursor.getString(FileColumn.FILE_NAME.ordinal()));
        String sizeAndDate = FileUtils.formatFileSize(context, cursor.getLong(FileColumn.FILE_SIZE.ordinal()));
        subtitle.setText(sizeAndDate);
        // The alternate ID column is read as text and parsed as a long, so a non-numeric value
        // throws NumberFormatException here.
        String thumbnailUri = ThumbnailLoader.localThumbnailUri(Long.parseLong(cursor.getString(FileColumn.FILE_ALTERNATE_ID.ordinal())), cursor.getInt(FileColumn.FILE_TYPE.ordinal()));
        // resetViewBeforeLoading clears a recycled view's old image while the new thumbnail loads.
        DisplayImageOptions options = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(thumbnailUri, thumbnailView, options);
    }

    final String getMimeType(int fileType, String ext)
    {
        String mime;
        if (TextUtils.isEmpty(ext))
        {
            switch(fileType)
            {
            default:
                mime = "application/".concat(String.valueOf("*"));
                break;

            case 0:
                mime = "image/".concat(String.valueOf("*"));
                break;

            case 1:
                mime = "audio/".concat(String.valueOf("*"));
                break;

            case 2:
                mime = "video/".concat(String.valueOf("*"));
                break;
            }
        } else
        {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (TextUtils.isEmpty(mime))
                mime = "application/".concat(String.valueOf("*"));
        }
        return mime;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The row is inflated without a parent; the ListView supplies layout params when it
        // attaches the row.
        View item = inflater.inflate(R.layout.backup_selection_details_item, null);
        return item;
    }
}
