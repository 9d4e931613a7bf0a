/*
 * Binds media rows from a database cursor into grid cells of the details view. Each cell gets a
 * thumbnail, with an icon chosen from the listing's MIME type as the local fallback, plus a
 * checked overlay and checkbox driven by the selection host's list of item ids. Cells come from
 * MediaGridViewHolder.createGridItem, whose tag bindView reads back, and the base adapter's
 * bindView runs after the cell is filled.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.util.List;

public class MediaGridDetailsAdapter extends MediaBaseAdapter
{
	/**
	 * One MIME type for the whole listing, so every row gets the same fallback icon.
	 */
	private String mimeType;		
	/**
	 * Supplies the selected ids; a null list from getItems is treated as no selection.
	 */
	private SelectionHost contextMenu;
	
	public MediaGridDetailsAdapter(Context context, Cursor cursor, String mimeType, PositionListener plistener, SelectionHost contextMenu)
	{
		super(context, cursor, plistener);
		
		this.mimeType = mimeType;
		this.contextMenu = contextMenu;	
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		MediaGridViewHolder holder = (MediaGridViewHolder) view.getTag();

		// Column indices are looked up by name on every bind, so these reads do not depend on the
		// cursor's column order.
		int idIndex 				= cursor.getColumnIndex(MediaItemColumn.ID.toString());
		int repositoryIndex 		= cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
		int parentPathIndex 		= cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
		int nameIndex 				= cursor.getColumnIndex(MediaItemColumn.NAME.toString());
		int thumbnailIndex 			= cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());
		int squareAlternateIndex 	= cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
				
		long id 				= cursor.getLong(idIndex);
		String squareAlternate 	= cursor.getString(squareAlternateIndex);
		String repository 		= cursor.getString(repositoryIndex);
		String parentPath 		= cursor.getString(parentPathIndex);
		String name 			= cursor.getString(nameIndex);
		String thumbnail 		= cursor.getString(thumbnailIndex);		
				
		// Falls back to the generic file icon when the resolver has no icon for the MIME type.
		int localRid 	= IconResolver.getIconResource(mimeType, R.drawable.icn_file_generic);
		// Parent path plus name gives the local path for the loader, e.g. "/sdcard/DCIM" and
		// "a.jpg" give "/sdcard/DCIM/a.jpg".
		File file 		= new File(parentPath, name);
		
		ThumbnailLoader.displayThumbnail(holder.thumbnail, localRid, squareAlternate, repository, file.getAbsolutePath(), thumbnail);	
		
		List	items = contextMenu.getItems();						
		// contains receives the long id boxed as a Long, so it matches only when the list holds
		// Long values.
		holder.checkedOverlay.setVisibility(items != null && items.contains(id) ? View.VISIBLE : View.GONE);
		holder.checkBox.setChecked(items != null && items.contains(id));
		// Every cell shows its checkbox once at least one item is selected, so the whole grid
		// switches into selection mode together.
		holder.checkBox.setVisibility(items != null && items.size() > 0 ? View.VISIBLE	: View.GONE);
								
		super.bindView(view, context, cursor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		return MediaGridViewHolder.createGridItem(LayoutInflater.from(context), R.layout.media_grid_details_item);
	}
}
