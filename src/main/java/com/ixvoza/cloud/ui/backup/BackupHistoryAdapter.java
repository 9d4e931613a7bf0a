/*
 * Binds rows of a media-item cursor into list rows that show a thumbnail or type icon, the file
 * name, and a subtitle made of the formatted size and a relative timestamp. newView inflates a row
 * whose tag holds a MediaListItemHolder, and bindView reads that tag back, so every bound row must
 * come from newView. The SelectionHost passed in is asked on every bind for its current items, and
 * rows whose ID is in that list get the checked tint.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.cloud.ui.files.FileUtils;

import java.io.File;
import java.util.List;

public class BackupHistoryAdapter extends CursorAdapter
{

    /**
     * Queried on each bindView call; its getItems list decides each row's background.
     */
    private SelectionHost contextMenu;

    public BackupHistoryAdapter(Context context, Cursor c, boolean autoRequery, SelectionHost contextMenu1)
    {
        super(context, c, autoRequery);
        contextMenu = contextMenu1;
    }

    public void bindView(View rowView, Context context, Cursor cursor)
    {
        int iconRes;
        com.ixvoza.cloud.ui.media.MediaListItemHolder holder;
        Resources res;
        long itemId;
        String squareAlternate;
        String repositoryType;
        String parentPath;
        String fileName;
        String thumbUrl;
        String fileSizeStr;
        long fileCreationTime;
        String relativeCreationDate;
        List selectedItems;
        // The tag is set by MediaListItemHolder.inflateView in newView, so a row view created any
        // other way would fail this cast.
        holder = (com.ixvoza.cloud.ui.media.MediaListItemHolder)rowView.getTag();
        // The ID is read by enum ordinal while the other columns are looked up by name, so the
        // query must place the ID column at the position of MediaItemColumn.ID's ordinal.
        itemId = cursor.getLong(MediaItemColumn.ID.ordinal());
        squareAlternate = cursor.getString(cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString()));
        repositoryType = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
        parentPath = cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
        fileName = cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString()));
        int defaultIconRes = R.drawable.icn_file_generic;
        // The icon picked from the file name, or the generic file icon, is handed to the thumbnail
        // loader together with the thumbnail data.
        iconRes = IconResolver.getIconResource(fileName, defaultIconRes);

        thumbUrl = cursor.getString(cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));
        // The local path is rebuilt from parent and name, e.g. parent "/sdcard/DCIM" and name
        // "a.jpg" give "/sdcard/DCIM/a.jpg".
        ThumbnailLoader.displayThumbnail(holder.thumbnail, iconRes, squareAlternate, repositoryType,
                new File(parentPath, fileName).getAbsolutePath(), thumbUrl);

        {
            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaItemColumn.BYTE_SIZE.toString()));
            fileSizeStr = FileUtils.formatFileSize(context, fileSize);
        }

        fileCreationTime = cursor.getLong(cursor.getColumnIndex(MediaItemColumn.TIMESTAMP.toString()));
        relativeCreationDate = DateUtils2.formatRelativeTime(context, fileCreationTime);

        holder.title.setText(fileName);
        // The resource string is parsed as HTML, with the size text as the first argument and the
        // relative date as the second.
        holder.subtitle.setText(Html.fromHtml(context.getString(R.string.media_listitem_size_and_syncdate, new Object[] { fileSizeStr, relativeCreationDate })));

        selectedItems = contextMenu.getItems();
        res = context.getResources();
        // Rows are recycled, so both branches set a color; otherwise a reused row would keep the
        // checked tint. A null list leaves every row transparent.
        if (selectedItems != null && selectedItems.contains(Long.valueOf(itemId)))
            rowView.setBackgroundColor(res.getColor(R.color.checked));
        else
            rowView.setBackgroundColor(res.getColor(R.color.vf_transparent));
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return com.ixvoza.cloud.ui.media.MediaListItemHolder.inflateView(inflater, R.layout.media_list_details_item);
    }
}
