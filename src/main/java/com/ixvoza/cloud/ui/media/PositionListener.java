/*
 * Receives an integer position, as MediaBaseAdapter sends for each bound cursor row.
 */
package com.ixvoza.cloud.ui.media;

public interface PositionListener {

    void onPositionChanged(int position);
}
