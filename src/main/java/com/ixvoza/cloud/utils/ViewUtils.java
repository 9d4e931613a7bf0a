/*
 * A static helper that sets a view's background from a drawable resource; the view must not be
 * null.
 */
package com.ixvoza.cloud.utils;

import android.view.View;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Sets the view's background to the given drawable resource. */
    public static void setBackgroundResource(View view, int drawableResId) {
        view.setBackgroundResource(drawableResId);
    }
}
