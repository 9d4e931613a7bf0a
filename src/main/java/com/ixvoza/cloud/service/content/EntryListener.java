/*
 * Extends TransferListener with per-folder entry results and a callback that carries maps of added
 * and removed entries.
 */
package com.ixvoza.cloud.service.content;

import java.util.Map;

/**
 * Listener interface for content event callbacks
 * 
 */
public interface EntryListener extends TransferListener {

    void onEntryAdded(long folderid, String state);
    
    void onEntryError(ContentException error, long folderid);

    void onMapChanged(Map add, Map remove);

}
