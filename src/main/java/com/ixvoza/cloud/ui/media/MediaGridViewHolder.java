/*
 * Inflates a grid cell layout and caches its child views in a holder stored as the view's tag, so
 * adapters can get them back in bindView without looking them up again. setTitles fills the
 * subtitle and shows or hides the total beside it.
 */
package com.ixvoza.cloud.ui.media;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;

public class MediaGridViewHolder
{
	public ImageView thumbnail;
	public ViewGroup titles;
	public View	 checkedOverlay;
	public CheckBox checkBox;
	public TextView 	subtitle;
	public TextView 	subtitleTotal;
				
	public static View createGridItem(LayoutInflater inflater, int layoutId)
	{			
		MediaGridViewHolder holder = new MediaGridViewHolder();
		
		// With no parent given, the layout parameters declared on the layout's root are not
		// applied.
		View view = inflater.inflate(layoutId, null);
			
		// findViewById returns null for an id the given layout lacks, so which fields are set
		// depends on layoutId.
		holder.thumbnail		= (ImageView)	view.findViewById(R.id.media_griditem_thumbnail);
		holder.checkBox			= (CheckBox)	view.findViewById(R.id.media_griditem_checkbox);	
		holder.checkedOverlay	=				view.findViewById(R.id.media_griditem_checked_overlay);
		holder.titles			= (ViewGroup) 	view.findViewById(R.id.media_griditem_titles);				
		holder.subtitle			= (TextView)	view.findViewById(R.id.media_griditem_subtitle);
		holder.subtitleTotal	= (TextView)	view.findViewById(R.id.media_griditem_subtitle_total);
								
		// Both grid adapters get the holder back from this tag.
		view.setTag(holder);
				
		return view;
	}
	
	public void setTitles(String subtitle, String subtitleTotal)
	{
		this.subtitle.setText(subtitle);
	
		// A null or empty total becomes INVISIBLE rather than GONE, so it keeps its layout space.
		if(!TextUtils.isEmpty(subtitleTotal))
		{		
			this.subtitleTotal.setText(subtitleTotal);
			this.subtitleTotal.setVisibility(View.VISIBLE);
		}
		else
		{		
			this.subtitleTotal.setVisibility(View.INVISIBLE);
		}
		
		// The titles group is made visible on every call.
		titles.setVisibility(View.VISIBLE);
	}
}
