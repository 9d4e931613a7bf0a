/*
 * Binds media rows from a cursor into list items of the details view. Each row shows a thumbnail
 * with a MIME-type fallback icon, the file name as title, and an HTML subtitle built from the
 * formatted size and the relative sync time. Selected ids get a highlighted background. Rows come
 * from MediaListItemHolder.inflateView and are read back through the view tag, and the base
 * bindView runs last.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.util.List;

public class MediaListDetailsAdapter extends MediaBaseAdapter
{
	/**
	 * One MIME type for the whole listing, so every row gets the same fallback icon.
	 */
	private String mimeType;		
	/**
	 * Supplies the selected ids; a null list from getItems means nothing is highlighted.
	 */
	private SelectionHost contextMenu;
	
	public MediaListDetailsAdapter(Context context, Cursor cursor, String mimeType, PositionListener plistener, SelectionHost contextMenu)
	{
		super(context, cursor, plistener);
		
		this.mimeType = mimeType;
		this.contextMenu = contextMenu;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		MediaListItemHolder holder = (MediaListItemHolder) view.getTag();
		
		// Column indices are looked up by name on every bind, so these reads do not depend on the
		// cursor's column order.
		int idIndex 				= cursor.getColumnIndex(MediaItemColumn.ID.toString());
		int squareAlternateIndex 	= cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
		int repositoryIndex 		= cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
		int parentPathIndex 		= cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
		int nameIndex 				= cursor.getColumnIndex(MediaItemColumn.NAME.toString());
		int thumbnailIndex 			= cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());	
		
		long id 				= cursor.getLong(idIndex);
		String squareAlternate 	= cursor.getString(squareAlternateIndex);
		String repository 		= cursor.getString(repositoryIndex);
		String parentPath 		= cursor.getString(parentPathIndex);
		String name 			= cursor.getString(nameIndex);
		String thumbnail 		= cursor.getString(thumbnailIndex);			
								
		int localRid 		= IconResolver.getIconResource(mimeType, R.drawable.icn_file_generic);
		// Parent path plus name gives the absolute local path passed to the loader.
		File file 			= new File(parentPath, name);
	
		ThumbnailLoader.displayThumbnail(holder.thumbnail, localRid, squareAlternate, repository, file.getAbsolutePath(), thumbnail);
			
		// Byte size and timestamp are read at the enum's ordinal positions, not by name. They are
		// right only when the cursor's columns follow MediaItemColumn's declaration order.
		String size = FileUtils.formatFileSize(context, cursor.getLong(MediaItemColumn.BYTE_SIZE.ordinal()));
		Long timestamp 	= cursor.getLong(MediaItemColumn.TIMESTAMP.ordinal());
		
		holder.title.setText(name);

		// The size and the relative time are passed as format arguments to the string resource,
		// and the result is parsed as HTML, so markup in the resource styles the subtitle.
		holder.subtitle.setText(Html.fromHtml(context.getString(R.string.media_listitem_size_and_syncdate, size, DateUtils2.formatRelativeTime(context, timestamp.longValue()))));

		List items = contextMenu.getItems();
				
		// Selection is shown through the row background: the checked color when the boxed id is in
		// the list, transparent otherwise.
		view.setBackgroundColor(context.getResources().getColor(items != null && items.contains(id) ? R.color.checked : R.color.vf_transparent));
					
		super.bindView(view, context, cursor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The list item layout is inflated through MediaListItemHolder, which sets the tag that
		// bindView casts.
		return MediaListItemHolder.inflateView(LayoutInflater.from(context), R.layout.media_list_details_item);
	}
}
