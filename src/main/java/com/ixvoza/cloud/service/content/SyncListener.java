/*
 * Synchronizer callbacks: a failure with an error and message, or progress with data version, row
 * id, bind count and error count.
 */
package com.ixvoza.cloud.service.content;

/**
 * Synchronizer client callback.
 * 
 */
public interface SyncListener {

    void onFailure(ContentException error, String message);

    void onProgressChanged(String who, String what, long seed, int size, long dataVersion, int rowid, int binds,
            int errors);
    
}
