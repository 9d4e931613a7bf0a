/*
 * Binds month groups from a cursor into grid folder cells. Each cell shows the upload month and
 * year, an item count, and a square thumbnail of a representative item from the same row. Cells
 * are built by MediaGridViewHolder.createGridItem and read back from the view tag.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.TotalCountColumn;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class MediaGridFolderAdapter extends MediaBaseAdapter
{
	public MediaGridFolderAdapter(Context context, Cursor cursor, PositionListener plistener)
	{
		super(context, cursor, plistener);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		MediaGridViewHolder holder = (MediaGridViewHolder) view.getTag();
						
		// The count defaults to the per-group column, and a total-count column replaces it when
		// the cursor has one.
		String count = cursor.getString(cursor.getColumnIndex("NUMBERS_OF_PHOTOS_IN_GROUP"));

		if(cursor.getColumnIndex(TotalCountColumn.TOTAL_COUNT.toString()) != -1)			
			count = cursor.getString(cursor.getColumnIndex(TotalCountColumn.TOTAL_COUNT.toString()));

		String yearUploaded  = cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED"));
		String monthUploaded = cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));
		
		Calendar date = Calendar.getInstance();
		
		// Calendar months start at 0 and day 0 rolls back to the last day of the previous month,
		// so year "2020" and month "3" give 31 March 2020. A null or non-numeric value makes
		// Integer.valueOf throw.
		date.set(Integer.valueOf(yearUploaded), Integer.valueOf(monthUploaded), 0);
		
		// %tb gives the abbreviated month name in the default locale and %tY the four-digit year,
		// so the example above reads "Mar 2020".
		holder.setTitles(String.format(Locale.getDefault(),"%tb %tY", date, date), count);		

		// The thumbnail request goes out with FIT_CENTER arguments.
		bindSquareThumbnail(cursor, holder.thumbnail);
		
		// CENTER_CROP is set only after the thumbnail request has been made.
		holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

	}

	/**
	 * Reads the item columns by name and asks the loader for a scaled thumbnail, with
	 * icon_placeholder as the local fallback and FIT_CENTER for both scale-type arguments. Being
	 * protected, subclasses can reuse it or override it.
	 */
	protected void bindSquareThumbnail(Cursor cursor, ImageView holder)
	{		
		int repositoryIndex 		= cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
		int	parentPathIndex 		= cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
		int nameIndex 				= cursor.getColumnIndex(MediaItemColumn.NAME.toString());
		int thumbnailIndex 			= cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());		
		int squareAlternateIndex 	= cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
					
		String squareAlternate 	= cursor.getString(squareAlternateIndex);
		String repository 		= cursor.getString(repositoryIndex);
		String parentPath 		= cursor.getString(parentPathIndex);
		String name 			= cursor.getString(nameIndex);		
		String thumbnail 		= cursor.getString(thumbnailIndex);		
		
		// Parent path plus name gives the absolute local path passed to the loader.
		File file = new File(parentPath, name);
				
		ThumbnailLoader.displayThumbnailScaled(holder, R.drawable.icon_placeholder, squareAlternate, repository, file.getAbsolutePath(), ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_CENTER, thumbnail);	
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// The folder layout has its own look but the same holder ids, so bindView can cast the
		// tag.
		return MediaGridViewHolder.createGridItem(LayoutInflater.from(context), R.layout.media_grid_folder_item);
	}
		
}
