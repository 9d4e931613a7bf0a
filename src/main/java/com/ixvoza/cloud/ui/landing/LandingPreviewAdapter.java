/*
 * Feeds a list of media items to an adapter view as thumbnail tiles. Each tile is a preview layout
 * whose view-holder tag supplies the image view. The item's path is parsed as a number and,
 * together with its type, turned into a local thumbnail URI. The shared image loader then fills
 * the tile from that URI, caching in memory and on disk.
 */
package com.ixvoza.cloud.ui.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.filesystem.MediaItemId;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LandingPreviewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList items;
    private Context context;

    /**
     * A null list is rejected here and the field is never reassigned, so every later method works
     * on this same list.
     */
    public LandingPreviewAdapter(final Context context, final ArrayList items) {
        if (items == null)
            throw new RuntimeException("The items should not be null!!");

        this.items = items;
        this.context = context;

        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // Because the constructor rejects null, this returns the size of the list that was passed
        // in.
        return items != null ? items.size() : -1;
    }

    @Override
    public Object getItem(final int position) {
        return (items != null && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // Every element is cast to MediaItemId, so any other element type throws
        // ClassCastException.
        return (items != null && position < items.size()) ? ((MediaItemId) items.get(position)).getId() : -1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The offered convertView is not reused: each call inflates a new row, whose tag is always
        // its own holder.
        final View v = PreviewViewHolder.inflateItem(inflater, R.layout.landing_page_preview_item);

        final ImageView thumbnailImage = ((PreviewViewHolder) v.getTag()).getThumbnailView();

        // Set the image
        final MediaItemId mediaItem = (MediaItemId) items.get(position);
        // The path must hold a decimal long; for example "42" passes 42, while a non-numeric path
        // throws NumberFormatException.
        final String localUri = ThumbnailLoader.localThumbnailUri(Long.parseLong(mediaItem.getPath()), mediaItem.getType());
        // resetViewBeforeLoading clears the tile before the load, so it shows no stale picture
        // while loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).build();
        ImageLoader.getInstance().displayImage(localUri, thumbnailImage, options);
        return v;
    }
}
