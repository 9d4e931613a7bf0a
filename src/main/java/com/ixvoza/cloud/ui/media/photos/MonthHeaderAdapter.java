/*
 * Supplies the grid's month header cells with a cover thumbnail. At construction it scans the rows
 * of RemoteFileDao.queryAllPhotos and records, per upload-year and upload-month pair, the square
 * alternate, repository, full path and thumbnail of the first photo seen. bindSquareThumbnail
 * derives that pair from the cell's cursor row and passes the recorded fields to ThumbnailLoader
 * with icon_placeholder as placeholder. The table is built once and not refreshed.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.ui.media.MediaGridFolderAdapter;
import com.ixvoza.cloud.ui.media.PositionListener;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.util.HashMap;

public class MonthHeaderAdapter extends MediaGridFolderAdapter
{

	private class Entry
	{

		String squareAlternate;
		StringBuffer path;
		String repository;
		String thumbnail;
	}

	/**
	 * Keyed by year, an underscore and month, as built by buildKey.
	 */
	private final HashMap<String, Entry> entries;

	public MonthHeaderAdapter(final Context context, final Cursor cursor, final PositionListener listener)
	{
		super(context, cursor, listener);

		entries = new HashMap<String, Entry>();

		final SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();

		Cursor photoCursor = null;

		try
		{
			photoCursor = RemoteFileDao.queryAllPhotos(database);

			if (photoCursor != null && photoCursor.getCount() > 0)
			{
				entries.clear();
				photoCursor.moveToFirst();
				do
				{
					final String key = buildKey(photoCursor);
					// First photo wins; later rows with the same key add nothing.
					if (entries.get(key) == null)
					{
						final Entry entry = new Entry();
						entry.squareAlternate = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString()));
						entry.repository = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
						String parentPath = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
						String fileName = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.NAME.toString()));
						entry.path = new StringBuffer();
						entry.path.append(parentPath);

						// Adds a separator only when the parent lacks a trailing slash, so no
						// double slash appears.
						if (!parentPath.endsWith("/"))
						{
							entry.path.append("/");
						}

						entry.path.append(fileName);
						entry.thumbnail = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));

						entries.put(key, entry);
					}

				} while (photoCursor.moveToNext());
			}
		}
		finally
		{
			// Runs even if a read throws, so the query's cursor is released.
			CursorUtils.close(photoCursor);
		}
	}

	private String buildKey(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED")) + "_" + cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));
	}

	@Override
	protected void bindSquareThumbnail(Cursor cursor, ImageView thumbnailView)
	{
		String key = buildKey(cursor);

		final Entry entry = entries.get(key);

		// Cells whose month has no stored photo, or whose photo has no square alternate, keep
		// their current image.
		if (entry != null && entry.squareAlternate != null)
		{
			ThumbnailLoader.displayThumbnail(thumbnailView, R.drawable.icon_placeholder, entry.squareAlternate, entry.repository, entry.path.toString(), entry.thumbnail);
		}
	}
}
