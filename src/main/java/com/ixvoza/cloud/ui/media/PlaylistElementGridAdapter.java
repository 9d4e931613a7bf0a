/*
 * Grid adapter for playlist elements. Each cell gets a thumbnail from ThumbnailLoader, with a
 * placeholder chosen from the adapter's single mime type, and a selection overlay and checkbox
 * driven by the ids that SelectionHost reports at bind time.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.util.List;

/**
 * This class manage GridView
 *
 */
public class PlaylistElementGridAdapter extends CursorAdapter {

	private String mimeType;
	/**
	 * Queried on every bind, so a selection change shows only once the cells are bound again.
	 */
	private SelectionHost selectionManager;

	public PlaylistElementGridAdapter(Context context, Cursor c,
			String mimeType, SelectionHost selectionManager)
	{
		// Passing false turns auto-requery off, so new data reaches the grid only through a new
		// cursor.
		super(context, c, false);

		this.mimeType = mimeType;
        this.selectionManager = selectionManager;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MediaGridViewHolder views = (MediaGridViewHolder) view.getTag();

		// Columns are read by ordinal, so the cursor's projection must list them in
		// PlaylistElementsColumns order.
		long id = cursor.getLong(PlaylistElementsColumns.ID.ordinal());
		final String squareAltId = cursor.getString(PlaylistElementsColumns.SQUARE_ALTERNATE.ordinal());
		final String repo = cursor.getString(PlaylistElementsColumns.REPOSITORY.ordinal());
		final String path = cursor.getString(PlaylistElementsColumns.PATH.ordinal());
		final String name = cursor.getString(PlaylistElementsColumns.NAME.ordinal());
		final String urlId = cursor.getString(PlaylistElementsColumns.THUMBNAIL.ordinal());
		// The placeholder follows the adapter-wide mime type, not each row, and falls back to the
		// generic file icon.
		final int placeholder = IconResolver.getIconResource(mimeType, R.drawable.icn_file_generic);
		// Path and name are joined into the local file path the loader may use.
		final String absolutePath = new File(path, name).getAbsolutePath();

		
		ThumbnailLoader.displayThumbnail(
				views.thumbnail,
				placeholder,
				squareAltId,
				repo,
				absolutePath, 
				urlId);
		
		// A null list counts as no selection. Once anything is selected, every cell shows its
		// checkbox.
		List<Long> checkedItemIds = selectionManager.getItems();
		// Example: with selection [3, 7], row 7 shows the overlay and a ticked box, row 5 shows an
		// unticked box and no overlay, and an empty list hides both.
		views.checkedOverlay.setVisibility((checkedItemIds != null && checkedItemIds.contains(id)) ? View.VISIBLE : View.GONE);
		views.checkBox.setChecked(checkedItemIds != null && checkedItemIds.contains(id));	
		views.checkBox.setVisibility((checkedItemIds != null && checkedItemIds.size() > 0) ? View.VISIBLE : View.GONE);	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Every cell uses the same details layout.
		return MediaGridViewHolder.createGridItem(inflater, R.layout.media_grid_details_item);
	}
}
