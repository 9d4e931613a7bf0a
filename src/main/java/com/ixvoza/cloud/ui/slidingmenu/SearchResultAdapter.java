/*
 * Supplies the rows of the search result list from the activity's searchResults list, which
 * getCount and getView read each time they are called. A null entry in that list becomes a loading
 * row. Every other entry is cast to BridatoFile and shown in a reusable row whose child views are
 * cached in a SearchResultViewHolder stored as the view's tag. Each file row shows the name, an
 * album/artist line that is hidden when empty, a size-and-date line, and a thumbnail with an icon
 * chosen by MIME type as its default.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

/**
 * Adapter for search results.
 */
class SearchResultAdapter extends BaseAdapter {
    /**
     * The rows and the count come straight from this activity's searchResults, so they follow its
     * current contents; it is also the Context used for inflating and formatting.
     */
    final SlidingMenuBaseActivity activity;

    SearchResultAdapter(SlidingMenuBaseActivity activity) {
        this.activity = activity;
    }

    public BridatoFile getContentItem(int position) {
        return null;
    }


    @Override
    public Object getItem(int position) {
        return getContentItem(position);
    }

    @Override
    public int getCount() {
        // Null loading entries are counted too, so the loading row takes one position.
        return activity.searchResults.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every non-null entry must be a BridatoFile, or this cast throws ClassCastException.
        BridatoFile file = (BridatoFile) activity.searchResults.get(position);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        if (file == null) {
            // A null entry is shown as a loading row
            v = inflater.inflate(R.layout.loading_row, parent, false);
        } else {
            SearchResultViewHolder holder;
            // A recycled view is reused only if it contains search_result_row; a recycled loading
            // row lacks that id and has no holder tag, so a fresh row is inflated instead.
            if (convertView == null || convertView.findViewById(R.id.search_result_row) == null) {
                v = inflater.inflate(R.layout.search_result_row, null);

                holder = new SearchResultViewHolder();
                holder.thumbnail = (ImageView) v.findViewById(R.id.search_result_thumbnail);
                holder.firstLine = (TextView) v.findViewById(R.id.search_result_line1);
                holder.secondLine = (TextView) v.findViewById(R.id.search_result_line2);
                holder.thirdLine = (TextView) v.findViewById(R.id.search_result_line3);

                // The holder is kept as the tag so that later reuse of this view skips the
                // findViewById lookups.
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (SearchResultViewHolder) convertView.getTag();
            }

            // Set the title
            String title = file.name;

            holder.firstLine.setText(title);

            // Set the second line
            StringBuffer line1Buffer = new StringBuffer();
            // Album "X" with artist "Y" gives "X - Y"; album only gives "X - "; with both null the
            // text is empty and the line is hidden below.
            if (file.album != null) {
                line1Buffer.append(file.album);
                line1Buffer.append(" - ");

            }
            if (file.artist != null) {
                line1Buffer.append(file.artist);
            }

            String line1 = line1Buffer.toString();
            if (line1.length() > 0) {
                holder.secondLine.setText(line1);
                holder.secondLine.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a row without album or artist collapses to the
                // remaining lines.
                holder.secondLine.setVisibility(View.GONE);
            }

            // Set the third line
            String size = FileUtils.formatFileSize(activity, file.byteSize);
            String date = DateUtils2.formatDateTime(file.timestamp);

            @SuppressWarnings("deprecation")
            Spanned line2 = Html.fromHtml(CloudApplication.getInstance().getString(R.string.media_listitem_size_and_syncdate, size, date));
            holder.thirdLine.setText(line2);

            // The generic file icon is passed as the default for the MIME type lookup.
            int defaultThumbnail = IconResolver.getIconResource(file.mimeType, R.drawable.icn_file_generic);
            ThumbnailLoader.displayThumbnail(
                holder.thumbnail,
                defaultThumbnail,
                file.squareAlternate,
                file.repository,
                file.getPath(false),
                file.thumbnail
            );
        }
        return v;
    }
}
