/*
 * Base for media cursor adapters that pass row positions to an optional PositionListener: its
 * bindView reports the cursor's current position, and the constructor reports 0 straight away when
 * the cursor is null or has no rows. Automatic requery is turned off.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

public abstract class MediaBaseAdapter extends CursorAdapter {

    private PositionListener listener;

    public MediaBaseAdapter(Context context, Cursor c, PositionListener listener) {
        super(context, c, false);
        this.listener = listener;
        if (this.listener != null && (c == null || c.getCount() == 0)) {
            this.listener.onPositionChanged(0);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (listener != null) {
            listener.onPositionChanged(cursor.getPosition());
        }
    }
}
