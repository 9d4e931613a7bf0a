package com.ixvoza.cloud.ui.files;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.util.List;

/**
 * Performs a <i>lazy</i> binding to provide the
 * View with its underlying data from the model
 * on demand.
 */
class FileViewHolder {

	/**
	 * One holder per inflated row, stored in the view's tag; createItemView fills in the view
	 * fields.
	 */
	final FilesAdapter adapter;
	RelativeLayout contentLayout;
	View           indentView;
	ImageView      thumbnailView;
	TextView       titleView;
	TextView       subtitleView;
	ImageView      handleView;
	private String mimeType;

	FileViewHolder(FilesAdapter context) {
		adapter = context;
	}

	/*
	 * Calls into the the models implied through the {@link Cursor} in order to produce a "lazy"
	 * representation of a remote file.
	 */
	public final void bindFileItem(final long fileID,
			final boolean indent, final String title, final String subtitle,
			final String squares,	final int thumbnailMaxWidth, final int thumbnailMaxHeight,
			final String repository, final String path,	final String mimeType, final String thum) {

		// GONE leaves no space, so top-level rows sit flush.
		if (indent) {
			this.indentView.setVisibility(View.VISIBLE);
		} else {
			this.indentView.setVisibility(View.GONE);
		}

		this.titleView.setText(title);
		this.subtitleView.setText(subtitle);
		this.mimeType = mimeType;

		// The handle stays hidden within a file, hide it; may be presented for selection
		handleView.setVisibility(View.GONE);

		// Highlight the item if it is selected
		List selectedItems = adapter.selection.getItems();
		// fileID is boxed to Long, so the selection list must hold Long values to match.
		if (selectedItems != null && selectedItems.contains(fileID)) {
			contentLayout.setBackgroundColor(adapter.context.getResources().getColor(R.color.checked));
		} else {
			contentLayout.setBackgroundResource(R.drawable.list_item_selector);
		}

		// The icon picked from the file name is the loader's default image.
		int defaultIconResourceId = IconResolver.getIconResource(title, R.drawable.icn_file_generic);

		ThumbnailLoader.displayThumbnail(
				thumbnailView,
				defaultIconResourceId,
				squares,
				repository,
				path,
				thum
		);
	}

	public final void bindFolderItem(
			boolean indent, String title, String subtitle, int icon, int handle
	) {
		if (indent) {
			this.indentView.setVisibility(View.VISIBLE);
		} else {
			this.indentView.setVisibility(View.GONE);
		}

		this.titleView.setText(title);
		this.subtitleView.setText(subtitle);
		this.thumbnailView.setImageResource(icon);

		// A handle of 0 or less hides the handle image.
		if (handle > 0) {
			this.handleView.setVisibility(View.VISIBLE);
			this.handleView.setImageResource(handle);
		} else {
			this.handleView.setVisibility(View.GONE);
		}
	}
}
