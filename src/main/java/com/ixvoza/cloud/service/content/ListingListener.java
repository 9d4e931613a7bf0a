/*
 * Receives selection changes for a dataVersion as a removed list and an added set, or else an
 * error.
 */
package com.ixvoza.cloud.service.content;

import java.util.List;
import java.util.Set;

/**
 * Selection change callback.
 */
public interface ListingListener {

    void onSelectionChanged(long dataVersion, List remove, Set add);
    
    void onSelectionError(ContentException error, long dataVersion);
    
}
