package com.ixvoza.cloud.service.content;

/**
 * Listener interface for content event callbacks
 * 
 */
public interface TransferListener {
    
    /**
     * The start callback already carries a ContentException parameter for errors.
     */
    void onTransferStarted(ContentException error, String who, long total, long handle);
    
    void onTransferUpdated(String who, long current, long count, boolean success);
    
}
