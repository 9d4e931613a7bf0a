/*
 * Names the two extras, CURRENT_MODE and SELECTED_ITEM_POSITION, that
 * VerifiableIntent.hasRequiredExtras checks before the photo pager accepts an intent.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Context;

import com.ixvoza.cloud.ui.VerifiableIntent;

public class PhotosViewPagerIntent extends VerifiableIntent {


    public PhotosViewPagerIntent(Context context, Class clazz) {
        super(context, clazz);
    }

    @Override
    public String[] getRequiredExtras() {
        return new String[]{"CURRENT_MODE", "SELECTED_ITEM_POSITION"};
    }
}
