/*
 * Binds a cursor of media rows for the latest backup to grid cells, showing either a thumbnail or
 * a file-type icon. newView inflates the same grid item layout as the backup thumbnail grid.
 * bindView collects the row's repository, folder, name and thumbnail values and passes them to
 * ThumbnailLoader.displayThumbnail, together with an icon chosen from the file name.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.ui.media.MediaGridViewHolder;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;

public class LatestBackupAdapter extends CursorAdapter {

    public LatestBackupAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final MediaGridViewHolder vh = (MediaGridViewHolder) view.getTag();

        // A null or closed cursor leaves the cell untouched, so a recycled cell keeps whatever it
        // last showed.
        if ((cursor != null) && !cursor.isClosed()) {
            String alternateIdentifier = null;
            int squareAlternateBitmapColumn = cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE
                    .toString());
            // The square alternate column is optional; when it is absent, null is passed on as the
            // alternate identifier.
            if (squareAlternateBitmapColumn != -1) {
                alternateIdentifier = cursor.getString(squareAlternateBitmapColumn);
            }
            final int mimeTypeColumn = cursor.getColumnIndex(MimeTypeColumns.MIME_TYPE
                    .toString());
            // The mime type, repository, parent path, name and thumbnail columns must all exist
            // before anything is shown; only the presence of the mime type column is checked, and
            // its value is never read.
            if (mimeTypeColumn != -1) {

                final int repositoryNameColumn = cursor.getColumnIndex(MediaItemColumn.REPOSITORY
                        .toString());
                if (repositoryNameColumn != -1) {
                    final int containerRemoteIdColumn = cursor
                            .getColumnIndex(MediaItemColumn.PARENT_PATH
                                    .toString());
                    if (containerRemoteIdColumn != -1) {
                        final int fileNameColumn = cursor.getColumnIndex(MediaItemColumn.NAME
                                .toString());
                        if (fileNameColumn != -1) {
                            final int bitmapColumn = cursor
                                    .getColumnIndex(MediaItemColumn.THUMBNAIL
                                            .toString());
                            if (bitmapColumn != -1) {
                                String thumbnail = cursor.getString(bitmapColumn);
                                String fileName = cursor.getString(fileNameColumn);
                                // The placeholder icon is resolved from the file name and falls
                                // back to the generic file icon.
                                final int iconPlaceHolder = IconResolver.getIconResource(fileName,
                                        R.drawable.icn_file_generic);
                                String folderPath = cursor.getString(containerRemoteIdColumn);
                                String repoName = cursor.getString(repositoryNameColumn);

                                // Joins folder and name into one path, so folder "/Photos" and
                                // name "a.jpg" give "/Photos/a.jpg"; getAbsolutePath resolves a
                                // relative folder against the process working directory.
                                String filePath = new File(folderPath, fileName).getAbsolutePath();
                                ThumbnailLoader
                                        .displayThumbnail(vh.thumbnail, iconPlaceHolder, alternateIdentifier,
                                                repoName, filePath, thumbnail);

                            }

                        }

                    }
                }
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        return MediaGridViewHolder.createGridItem(inflater, R.layout.backup_latest_grid_details_item);

    }

}
