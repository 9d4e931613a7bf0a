/*
 * Caches the thumbnail and three text lines of one search result row.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.widget.ImageView;
import android.widget.TextView;

class SearchResultViewHolder {
    ImageView thumbnail;
    TextView firstLine;
    TextView secondLine;
    TextView thirdLine;
}
