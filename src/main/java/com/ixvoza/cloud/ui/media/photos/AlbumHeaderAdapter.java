/*
 * Gives each album header row a cover thumbnail taken from the stored photos. The constructor
 * reads the rows of RemoteFileDao.queryAllPhotos once and keeps, for each distinct upload year and
 * month, the fields of the first photo the query returns for it. bindThumbnail later rebuilds the
 * same key from the header's own cursor row and hands the stored fields to ThumbnailLoader. The
 * map is filled only in the constructor, so photos added later are not seen by this adapter.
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
import com.ixvoza.cloud.ui.media.MediaFolderListAdapter;
import com.ixvoza.cloud.ui.media.PositionListener;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.util.HashMap;

public class AlbumHeaderAdapter extends MediaFolderListAdapter
{

	/**
	 * Holds the fields ThumbnailLoader.displayThumbnail needs for one cover photo.
	 */
	private class Entry
	{

		String squareAlternate;
		StringBuffer path;
		String repository;
		String thumbnail;
	}

	private final HashMap<String, Entry> entries;

	public AlbumHeaderAdapter(final Context context,
												 final Cursor cursor,
												 final PositionListener listener)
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
					// Only the first row per key is stored; later photos of the same month are
					// skipped.
					if (entries.get(key) == null)
					{
						final Entry entry = new Entry();
						entry.squareAlternate = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString()));
						entry.repository = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
						String parentPath = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
						String name = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.NAME.toString()));
						entry.path = new StringBuffer();
						entry.path.append(parentPath);

						// Joins with exactly one slash: parent "/a" and name "b.jpg" give
						// "/a/b.jpg", while parent "/" gives "/b.jpg".
						if (!parentPath.endsWith("/"))
						{
							entry.path.append("/");
						}

						entry.path.append(name);
						entry.thumbnail = photoCursor.getString(photoCursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));

						entries.put(key, entry);
					}

				} while (photoCursor.moveToNext());
			}
		}
		finally
		{
			CursorUtils.close(photoCursor);
		}
	}

	private String buildKey(final Cursor cursor)
	{
		// Both the photo cursor and the adapter cursor must expose YEAR_UPLOADED and
		// MONTH_UPLOADED; a NULL value becomes the text "null" in the key.
		return cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED")) + "_" + cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));
	}

	@Override
	protected void bindThumbnail(final Cursor cursor,
															 final ImageView thumbnailView)
	{
		final String key = buildKey(cursor);

		final Entry entry = entries.get(key);

		// With no entry, or no square alternate, the view is left as it was.
		if (entry != null && entry.squareAlternate != null)
		{
			ThumbnailLoader.displayThumbnail(thumbnailView, R.drawable.icon_placeholder, entry.squareAlternate, entry.repository, entry.path.toString(), entry.thumbnail);
		}
	}

}
