/*
 * Binds rows of a media database cursor to thumbnail tiles in a grid. newView inflates a preview
 * layout through the shared view-holder helper. bindView reads the square alternate, repository,
 * parent path, name and thumbnail columns of the current row. It joins parent path and name into a
 * full path, then hands everything to the thumbnail loader with a fallback icon chosen from the
 * file name.
 */
package com.ixvoza.cloud.ui.landing;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

public class MediaPreviewCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater = null;

    public MediaPreviewCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = PreviewViewHolder.inflateItem(inflater, R.layout.landing_page_preview_item);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indices are looked up on every bind; a column missing from the cursor yields -1,
        // and getString then fails.
        int iSquareAlternate = cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
        int iRepository = cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
        int iParentPath = cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
        int iName = cursor.getColumnIndex(MediaItemColumn.NAME.toString());
        int iThumbnail = cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());

        String squareAlternate = cursor.getString(iSquareAlternate);
        String repository = cursor.getString(iRepository);
        String parentPath = cursor.getString(iParentPath);
        String name = cursor.getString(iName);
        String thumbnail = cursor.getString(iThumbnail);

        StringBuilder path = new StringBuilder();
        path.append(parentPath);
        // A separator is added only when the parent lacks one, e.g. "/a" with "b.jpg" gives
        // "/a/b.jpg", and "/" with "b.jpg" gives "/b.jpg".
        if (!parentPath.endsWith("/")) {
            path.append("/");
        }
        path.append(name);

        ImageView img = (ImageView) view.findViewById(R.id.landing_page_preview_item_image);
        // The icon resolved from the name, or the generic file icon by default, is passed as the
        // fallback image.
        ThumbnailLoader.displayThumbnail(img, IconResolver.getIconResource(name, R.drawable.icn_file_generic),
                                         squareAlternate, repository, path.toString(), thumbnail);
    }
}
