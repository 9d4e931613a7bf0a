package com.ixvoza.cloud.ui.landing;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixvoza.cloud.R;

/**
 * a simple view holder to avoid findViewById duplication
 */
public class PreviewViewHolder {

    private ImageView thumbnailView;

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    /**
     * will inflate item view and will set the PreviewViewHolder as view tag
     * 
     * @return inflated view
     */
    public static View inflateItem(final LayoutInflater inflater, int layoutResId) {
        PreviewViewHolder holder = new PreviewViewHolder();
        // Inflated without a parent, so layout_ attributes on the layout's root are not applied.
        View view = inflater.inflate(layoutResId, null);
        // The layout must contain this image id, or the holder's thumbnail view will be null.
        holder.thumbnailView = (ImageView) view.findViewById(R.id.landing_page_preview_item_image);
        // The holder is set as the tag so callers can cast getTag() instead of looking up the view
        // again.
        view.setTag(holder);
        return view;
    }
}
