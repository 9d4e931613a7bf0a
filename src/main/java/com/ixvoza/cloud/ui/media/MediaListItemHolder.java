/*
 * Caches the child views of one media list row so binding code avoids repeated lookups.
 * inflateView inflates the given layout, looks up each known child id, and stores the holder as
 * the root view's tag, where the adapters read it back. A layout without one of the ids leaves
 * that field null, so callers must null-check optional views such as the thumbnail.
 */
package com.ixvoza.cloud.ui.media;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.cloud.R;

/**
 * This class provides a holder for the media list items
 *
 */
public class MediaListItemHolder {
	public ImageView thumbnail;
	public ImageView nowPlayingIcon;
	public ProgressBar nowPlayingProgress;
    public TextView time;
	public TextView title;
	public TextView subtitle;
	public TextView sortDividerText;
	public View sortDividerLineTop;
	public View sortDividerLineBottom;
	public View dragHandle;
	public View controls;

	public static View inflateView(final LayoutInflater inflater, final int layoutId){
		MediaListItemHolder holder = new MediaListItemHolder();
		// Inflated with a null parent, so the view is not attached and the root element's layout
		// parameters are not resolved against any parent.
		final View result = inflater.inflate(layoutId, null);
		holder.thumbnail = (ImageView) result.findViewById(R.id.media_listitem_thumbnail);
		holder.nowPlayingIcon = (ImageView) result.findViewById(R.id.media_listitem_now_playing);
		holder.nowPlayingProgress = (ProgressBar) result.findViewById(R.id.media_listitem_now_playing_progress);
		holder.time = (TextView) result.findViewById(R.id.media_listitem_time);
		holder.title = (TextView) result.findViewById(R.id.media_listitem_title);
		holder.subtitle = (TextView) result.findViewById(R.id.media_listitem_subtitle);
		holder.sortDividerText = (TextView) result.findViewById(R.id.media_listitem_sort_divider_text);
		holder.sortDividerLineTop = result.findViewById(R.id.media_listitem_sort_divider_line_top);
		holder.sortDividerLineBottom = result.findViewById(R.id.media_listitem_sort_divider_line_bottom);
		holder.dragHandle = result.findViewById(R.id.drag_handle);
		holder.controls = result.findViewById(R.id.media_listitem_controls);
		// The tag is the only link from a row view back to its holder.
		result.setTag(holder);
		return result;
	}
}
