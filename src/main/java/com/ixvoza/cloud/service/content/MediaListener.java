/*
 * Receives loaded media pages: onPageLoaded with an error, offset and data version, and
 * onPhotosPageLoaded with totals and the ViewMode used.
 */
package com.ixvoza.cloud.service.content;

import com.ixvoza.cloud.ui.ViewMode;

/**
 * Media page result callback.
 */
public interface MediaListener {

    void onPageLoaded(ContentException error, String album, String[] path, int offset, 
                      int dataVersion, long old, long now);

    void onPhotosPageLoaded(String path, String[] result, int total, int size, long old, long now, ViewMode mode);

}
